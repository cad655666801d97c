package com.talvolor.bliss.platform.storage;

/**
 * A storage node could not be read or changed.
 */
public class StorageNodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorageNodeException(String msg) {
		super(msg);
	}

	public StorageNodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
