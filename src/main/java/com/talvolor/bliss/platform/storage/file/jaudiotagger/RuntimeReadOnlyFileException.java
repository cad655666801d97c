package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;

/**
 * Unchecked form of jaudiotagger's ReadOnlyFileException, for use inside suppliers.
 */
public class RuntimeReadOnlyFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeReadOnlyFileException(String message, ReadOnlyFileException e) {
		super(message, e);
	}
}
