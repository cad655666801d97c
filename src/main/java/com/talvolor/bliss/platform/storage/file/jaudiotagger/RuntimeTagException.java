package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import org.jaudiotagger.tag.TagException;

/**
 * Unchecked form of jaudiotagger's TagException, for use inside suppliers.
 */
public class RuntimeTagException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeTagException(String message, TagException e) {
		super(message, e);
	}
}
