/*
 * Builds the list of library roots once, at construction, then creates a new set of file system
 * observers each time a bus is passed in. Roots from validRoots are taken without checks. Roots
 * from rootsForValidation pass a directory check at construction, and any that fail are logged and
 * dropped. Every observer made shares the one activity stream, observer factory and node factory.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Makes one observer for each library root, passing each the activity stream and node factory
 * given here. Roots given for validation are observed only when they are existing directories.
 */
public class MultipleRootDirectoryFileSystemObserverProvider implements FileSystemObserverProvider {

    private static final Logger LOG = Logger.getLogger(MultipleRootDirectoryFileSystemObserverProvider.class);

    private final ActivityStream activityStream;
    private final FileSystemObserverFactory factory;
    private final StorageNodeFactory snFactory;
    private final List<File> roots;

    public MultipleRootDirectoryFileSystemObserverProvider(ActivityStream activityStream,
            FileSystemObserverFactory factory, StorageNodeFactory snFactory, Iterable<File> validRoots,
            Iterable<File> rootsForValidation) {
        this.activityStream = activityStream;
        this.factory = factory;
        this.snFactory = snFactory;
        List<File> roots = new ArrayList<>();
        // validRoots go in first, in their own order, followed by the roots that pass the check. A
        // root given in both is kept twice and so gets two observers.
        Iterables.addAll(roots, validRoots);
        for (File root : rootsForValidation) {
            // The check runs only here. A directory that disappears later is still observed, and
            // one that appears later is never added.
            if (root.isDirectory()) {
                roots.add(root);
            } else {
                LOG.warn("Library root " + root.getAbsolutePath() + " is not an existing directory, not observing it");
            }
        }
        // Copied into an immutable list, so every forBus call iterates the same roots.
        this.roots = ImmutableList.copyOf(roots);
    }

    @Override
    public Iterable<FileSystemObserver> forBus(StorageNotificationBusNotifiable bus) {
        // Each call creates new observers that report to the bus passed in.
        List<FileSystemObserver> observers = new ArrayList<>();
        for (File root : roots) {
            observers.add(factory.newFileSystemObserver(activityStream, root, snFactory, bus));
        }
        // The list is mutable and the provider keeps no reference to it, so each caller owns the
        // observers it gets.
        return observers;
    }
}
