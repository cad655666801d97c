/*
 * Bus that does nothing: listeners are dropped, locks have no effect, it never reports pending
 * work, and it reports progress through the shared null monitor. The constructor is protected so
 * that the notifiable variant can extend it, while INSTANCE serves plain uses.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.ProgressMonitor;

/**
 * Bus of a storage subsystem that watches nothing: listeners are never called.
 */
public class NullStorageNotificationBus implements StorageNotificationBus {
	public static final StorageNotificationBus INSTANCE = new NullStorageNotificationBus();

	protected NullStorageNotificationBus() {
	}

	@Override
	public void registerInterest(StorageNotificationListener storageNotificationListener) {
	}

	@Override
	public void lockUpdates(StorageNotificationPredicate... predicates) {
	}

	@Override
	public void unlockUpdates(StorageNotificationPredicate... predicates) {
	}

	@Override
	public boolean hasPendingWork() {
		// Always false, since nothing is ever queued.
		return false;
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		return NullProgressMonitor.INSTANCE;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void interruptBegin() {
	}

	@Override
	public void interruptEnd() {
	}
}
