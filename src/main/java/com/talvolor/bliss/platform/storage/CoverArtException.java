package com.talvolor.bliss.platform.storage;

/**
 * Cover art could not be read.
 */
public class CoverArtException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoverArtException(String msg) {
		super(msg);
	}

	public CoverArtException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
