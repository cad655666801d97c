package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.model.ProgressMonitor;

/**
 * Carries storage node changes to the registered listeners. Locking holds back the nodes that a
 * predicate rejects until it is unlocked.
 */
public interface StorageNotificationBus {

	void registerInterest(StorageNotificationListener storageNotificationListener);

	void lockUpdates(StorageNotificationPredicate... predicates);

	void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException;

	boolean hasPendingWork();

	ProgressMonitor getProgressMonitor();

	void shutdown();

	void interruptBegin();

	void interruptEnd();
}
