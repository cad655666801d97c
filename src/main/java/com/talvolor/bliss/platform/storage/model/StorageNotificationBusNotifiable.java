package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * A bus that sources of changes (file system observers, rescans, edits) notify.
 */
public interface StorageNotificationBusNotifiable extends StorageNotificationBus {

	void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException;

	void notifyRemovedStorageNode(StorageNode node) throws InterruptedException;
}
