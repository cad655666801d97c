/*
 * Abstract base for a notifiable that decorates another. Each interface method defined here,
 * including locking, listener registration, shutdown and interrupt signals, is passed unchanged to
 * the wrapped instance. Subclasses supply the notify methods and call
 * notifyWrappedUpdatedStorageNode or notifyWrappedRemovedStorageNode to pass events on after their
 * own handling.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;

abstract class WrappingStorageNotificationBusNotifiable implements StorageNotificationBusNotifiable {

	/**
	 * Set once in the constructor; all delegation goes through it.
	 */
	private final StorageNotificationBusNotifiable wrapped;

	public void lockUpdates(StorageNotificationPredicate... predicates) {
		wrapped.lockUpdates(predicates);
	}

	public void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException {
		wrapped.unlockUpdates(predicates);
	}

	public WrappingStorageNotificationBusNotifiable(StorageNotificationBusNotifiable wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void registerInterest(StorageNotificationListener storageNotificationListener) {
		wrapped.registerInterest(storageNotificationListener);
	}

	@Override
	public boolean hasPendingWork() {
		return wrapped.hasPendingWork();
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		return wrapped.getProgressMonitor();
	}

	@Override
	public void shutdown() {
		wrapped.shutdown();
	}

	/**
	 * Since the field is private, these two helpers are how subclasses reach the wrapped bus's
	 * notify methods.
	 */
	public void notifyWrappedUpdatedStorageNode(StorageNode... node) throws InterruptedException {
		wrapped.notifyUpdatedStorageNode(node);
	}

	public void notifyWrappedRemovedStorageNode(StorageNode node) throws InterruptedException {
		wrapped.notifyRemovedStorageNode(node);
	}

	@Override
	public void interruptBegin() {
		wrapped.interruptBegin();
	}

	@Override
	public void interruptEnd() {
		wrapped.interruptEnd();
	}

}
