/*
 * Contract for watching a root directory and reporting files to a
 * StorageNotificationBusNotifiable, either every existing file or those under a given node;
 * canObserve says whether watching is possible.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;

public interface FileSystemObserver {

    void start();
    void startAndNotifyExisting(StorageNotificationBusNotifiable notifiable) throws InterruptedException ;

    void stop();

    void notifyExisting(StorageNotificationBusNotifiable notifiable) throws InterruptedException ;

    void notifyExisting(StorageNode path, StorageNotificationBusNotifiable notifiable) throws InterruptedException ;

    boolean canObserve();

    File getRoot();

}
