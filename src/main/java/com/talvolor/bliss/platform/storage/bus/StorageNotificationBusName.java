package com.talvolor.bliss.platform.storage.bus;

/**
 * Name of a bus, for logs and threads.
 */
public final class StorageNotificationBusName {
	private final String name;

	private StorageNotificationBusName(String name) {
		this.name = name;
	}

	public static StorageNotificationBusName of(String name) {
		return new StorageNotificationBusName(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
