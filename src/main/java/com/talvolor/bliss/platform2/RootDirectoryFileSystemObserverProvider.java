/*
 * Binds one root directory, node factory and activity stream, so that a subsystem can later
 * request an observer for its own notification bus. Each forBus call asks the factory for a new
 * observer over that same root, and getLibraryIdentifier names the library by the root's URI.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;
import java.net.URI;

public class RootDirectoryFileSystemObserverProvider implements FileSystemObserverProvider {

    private final File root;
    private final FileSystemObserverFactory factory;
    private final StorageNodeFactory snFactory;
	private final ActivityStream activityStream;

    public RootDirectoryFileSystemObserverProvider(ActivityStream activityStream, FileSystemObserverFactory factory, StorageNodeFactory snFactory, File root) {
		this.factory = factory;
        this.root = root;
		this.snFactory = snFactory;
		this.activityStream = activityStream;
    }

    @Override
    public FileSystemObserver forBus(StorageNotificationBusNotifiable bus) {
        return factory.newFileSystemObserver(activityStream, root, snFactory, bus);
    }

    @Override
	public URI getLibraryIdentifier() {
        // File.toURI ends directory URIs with a slash, so a root that exists as a directory gives
        // a URI ending in a slash.
        return root.toURI();
    }
}
