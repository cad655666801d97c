/*
 * Single shared action that does nothing, for places that need an action but have no work to do.
 */
package com.talvolor.bliss.platform.storage.model;

public class NullStorageNotificationAction implements StorageNotificationAction {
	public static final StorageNotificationAction INSTANCE = new NullStorageNotificationAction();

	private NullStorageNotificationAction() {
	}

	@Override
	public void execute() {
	}
}
