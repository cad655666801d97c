package com.talvolor.bliss.platform.storage;

/**
 * A change to a storage node could not be stored.
 */
public class StorageNodeStoreException extends StorageNodeException {
	private static final long serialVersionUID = 1L;

	public StorageNodeStoreException(String msg) {
		super(msg);
	}

	public StorageNodeStoreException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
