package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.StorageClient;
import com.talvolor.bliss.platform.model.StorageSubsystem;

/**
 * The storage side of a client over one storage subsystem.
 */
class StorageClientImpl implements StorageClient {
	private final StorageSubsystem storageSubsystem;

	StorageClientImpl(StorageSubsystem storageSubsystem) {
		this.storageSubsystem = storageSubsystem;
	}
}
