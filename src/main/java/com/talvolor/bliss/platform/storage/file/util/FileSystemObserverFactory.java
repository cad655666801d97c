package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;

/**
 * Makes the observer that reports the files under a root folder to a bus.
 */
public interface FileSystemObserverFactory {

	FileSystemObserver newFileSystemObserver(ActivityStream activityStream, File rootDirectory,
			StorageNodeFactory snFactory, StorageNotificationBusNotifiable bus);
}
