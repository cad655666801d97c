/*
 * Keeps a bus's listeners in a copy-on-write list. registerInterest appends to it, subclasses
 * reach the listeners through a snapshot or a per-listener callback, and shutdown empties it.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of the buses that keep their own listeners.
 */
public abstract class StorageNotificationBusWithListeners implements StorageNotificationBus {
	/**
	 * Copy-on-write, so a listener can register from another thread while a delivery loop runs
	 * without it throwing.
	 */
	private final List<StorageNotificationListener> listeners = new CopyOnWriteArrayList<StorageNotificationListener>();

	@Override
	public void registerInterest(StorageNotificationListener storageNotificationListener) {
		// There is no duplicate check, so a listener registered twice is called twice.
		listeners.add(storageNotificationListener);
	}

	/**
	 * A snapshot of the listeners registered so far.
	 */
	protected List<StorageNotificationListener> getStorageNotificationListeners() {
		return ImmutableList.copyOf(listeners);
	}

	protected void forEachStorageNotificationListener(Consumer<StorageNotificationListener> action) {
		// The loop walks the list as it stood when the loop began, so a listener added meanwhile
		// waits for the next delivery.
		for (StorageNotificationListener listener : listeners) {
			action.accept(listener);
		}
	}

	@Override
	public void shutdown() {
		// After this, deliveries reach nobody until listeners register again.
		listeners.clear();
	}

	@Override
	public void interruptBegin() {
	}

	@Override
	public void interruptEnd() {
	}
}
