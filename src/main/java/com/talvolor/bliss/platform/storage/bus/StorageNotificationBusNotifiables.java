/*
 * Static factories that assemble the notification bus stacks from the bus classes in this package.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

public class StorageNotificationBusNotifiables {

	
	public static StorageNotificationBusNotifiable notifyUnchangedFilesBus(WorkingFiles workingFiles, StorageNotificationBusNotifiable storageNotificationBusNotifiable) {
		return new ForwardChangedStorageNodesStorageNotificationBusNotifiable(workingFiles, storageNotificationBusNotifiable);
	}
	
	public static StorageNotificationBusNotifiable blockingLowPriorityBufferedBus(StorageNotificationBusNotifiable storageNotificationBusNotifiable, StorageNotificationBusName name) {
		return new BlockingLowPriorityBufferStorageNotificationBus(storageNotificationBusNotifiable);
	}

	public static StorageNotificationBusNotifiable nonBlockingFsEventsBufferedBus(StorageNotificationBusName name) {
        // Three layers, outermost first: stability deferral with the ten-second delay and
        // two-minute cut-off, then LockingStorageNotificationBusNotifiable, then the non-blocking
        // buffer that drops events for new nodes once it holds 1000 entries.
        return new StableFileStorageNotificationBusNotifiable(new LockingStorageNotificationBusNotifiable(new NonBlockingBufferStorageNotificationBus()));
	}

	public static StorageNotificationBusNotifiable blockingSynchronousBus(StorageNotificationBusName name, WriteableProgressMonitor monitor) {
		// Returns a bus with no buffer that relays each notification straight on to its listeners.
		return new NotifiableStorageNotificationBus();
	}
}
