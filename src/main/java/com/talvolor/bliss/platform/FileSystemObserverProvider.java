package com.talvolor.bliss.platform;

import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

/**
 * Supplies the file system observers of a library, each bound to the given bus.
 */
public interface FileSystemObserverProvider {

    Iterable<FileSystemObserver> forBus(StorageNotificationBusNotifiable bus);
}
