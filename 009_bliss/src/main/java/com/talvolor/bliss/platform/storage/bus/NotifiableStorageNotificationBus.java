/*
 * Relays every update and removal straight to the registered listeners, one closure per call, with
 * no buffering. It never reports pending work, its lock methods do nothing, and its progress
 * monitor is the shared null instance.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;

class NotifiableStorageNotificationBus extends
		        StorageNotificationBusNotifiableWithListeners {
    @Override
    public boolean hasPendingWork() {
        return false;
    }
    
    // no implementation
    public void lockUpdates(StorageNotificationPredicate... predicates) {
    }
    public void unlockUpdates(StorageNotificationPredicate... predicates) {
    }
    
	@Override
	public void notifyRemovedStorageNode(final StorageNode node) {
		forEachStorageNotificationListener(new Closure() {
			@Override
			public void run(StorageNotificationListener storageNotificationListener) {
				storageNotificationListener.nodeRemoved(node);
			}
		});
	}

	@Override
	public void notifyUpdatedStorageNode(final StorageNode... nodes) {
		// The whole varargs array goes to each listener as a single nodeUpdated call rather than
		// one call per node.
		forEachStorageNotificationListener(new Closure() {
			@Override
			public void run(StorageNotificationListener storageNotificationListener) {
				storageNotificationListener.nodeUpdated(nodes);
			}
		});
	}

    @Override
    public ProgressMonitor getProgressMonitor() {
        return NullProgressMonitor.INSTANCE;
    }
}
