/*
 * Delivers removals and updates directly to every registered listener, without a queue. It never
 * reports pending work, its progress goes through the shared null monitor, and lock and unlock
 * requests are accepted but have no effect.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;

class NotifiableStorageNotificationBus extends StorageNotificationBusNotifiableWithListeners {
    @Override
    public void notifyRemovedStorageNode(StorageNode node) {
        forEachStorageNotificationListener(snl -> snl.nodeRemoved(node));

    }

    @Override
    public void notifyUpdatedStorageNode(StorageNode... nodes) {
        // The whole array goes to each listener in a single nodeUpdated call rather than in one
        // call per node.
        forEachStorageNotificationListener(snl -> snl.nodeUpdated(nodes));
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return NullProgressMonitor.INSTANCE;
    }

    @Override
    public void lockUpdates(StorageNotificationPredicate ... predicates) {

    }

    @Override
    public void unlockUpdates(StorageNotificationPredicate ... predicates) {

    }
}
