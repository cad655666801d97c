package com.talvolor.bliss.platform.storage.file;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;

public class FileSystemObserverFactories {

    /**
     * The default when the settings name no factory: observers that report the files found when a
     * folder is scanned, without watching it for later changes.
     */
    public static class AutoObserverFileSystemObserverFactory implements FileSystemObserverFactory {

        @Override
        public FileSystemObserver newFileSystemObserver(ActivityStream activityStream, File rootDirectory,
                StorageNodeFactory snFactory, StorageNotificationBusNotifiable bus) {
            return new NotifyFilesAtStartFileSystemObserver(activityStream, rootDirectory, snFactory, bus);
        }
    }
}
