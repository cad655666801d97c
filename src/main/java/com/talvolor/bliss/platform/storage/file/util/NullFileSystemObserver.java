/*
 * Null object for FileSystemObserver. Every lifecycle and notification call does nothing,
 * canObserve reports false, and getRoot returns null, so callers that use the root directly get
 * null.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;

public class NullFileSystemObserver implements FileSystemObserver {

    /**
     * The constructor is private, so this class creates no instance other than this one.
     */
    public static NullFileSystemObserver INSTANCE = new NullFileSystemObserver();
    private NullFileSystemObserver() {
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void stop() {
        // do nothing
    }


    @Override
    public void notifyExisting(StorageNotificationBusNotifiable notifiable) throws InterruptedException {
        // do nothing
    }

    @Override
    public boolean canObserve() {
        return false;
    }

    @Override
    public File getRoot() {
        return null;
    }

    /**
     * Declares no InterruptedException, unlike the interface method it implements.
     */
    @Override
    public void startAndNotifyExisting(StorageNotificationBusNotifiable notifiable) {
        // do nothing
    }

    @Override
    public void notifyExisting(StorageNode path, StorageNotificationBusNotifiable notifiable)
            throws InterruptedException {
        // do nothing
    }

}
