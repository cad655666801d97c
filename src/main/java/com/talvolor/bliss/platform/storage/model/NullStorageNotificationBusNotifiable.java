/*
 * Null bus that also accepts notifications of updated and removed nodes and discards them, so
 * sources can notify it with no effect; the private constructor leaves INSTANCE as the only
 * instance.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * Notifiable bus that drops every notification.
 */
public class NullStorageNotificationBusNotifiable extends NullStorageNotificationBus implements StorageNotificationBusNotifiable {
	public static final StorageNotificationBusNotifiable INSTANCE = new NullStorageNotificationBusNotifiable();

	private NullStorageNotificationBusNotifiable() {
	}

	@Override
	public void notifyUpdatedStorageNode(StorageNode... nodes) {
	}

	@Override
	public void notifyRemovedStorageNode(StorageNode node) {
	}
}
