package com.talvolor.bliss.platform.storage;

/**
 * The storage node's format cannot hold the property asked for.
 */
public class UnsupportedPropertyRetrievalException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedPropertyRetrievalException(String msg) {
		super(msg);
	}

	public UnsupportedPropertyRetrievalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
