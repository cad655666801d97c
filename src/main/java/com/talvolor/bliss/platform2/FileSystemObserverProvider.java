/*
 * Supplies file-system observers bound to a notification bus, plus a URI naming the watched
 * library.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.net.URI;

interface FileSystemObserverProvider {

    FileSystemObserver forBus(StorageNotificationBusNotifiable bus);
    URI getLibraryIdentifier();
}
