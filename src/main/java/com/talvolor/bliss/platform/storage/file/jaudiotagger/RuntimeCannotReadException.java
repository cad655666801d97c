/*
 * Unchecked wrapper for JAudioTagger's CannotReadException, kept as the cause, so it can pass
 * through Supplier.get and other non-throwing signatures.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import org.jaudiotagger.audio.exceptions.CannotReadException;

public class RuntimeCannotReadException extends RuntimeException {
	
	public RuntimeCannotReadException(CannotReadException e) {
		this(e.getMessage(), e);
	}

	public RuntimeCannotReadException(String message, CannotReadException e) {
		super(message, e);
	}
}
