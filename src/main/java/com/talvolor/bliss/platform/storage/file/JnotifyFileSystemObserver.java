/*
 * Watches a root directory and its whole subtree through JNotify and turns native file events into
 * storage notifications handled by the superclass. startWatching registers one
 * JNotifyEventListener and keeps the returned watch id, which stop later uses to remove the watch.
 * The listener builds a File from each event's root path and name. Creations go to handleNewFile,
 * deletions and modifications go to the filtered notify methods, and a rename is reported as a
 * deletion of the old name followed by a creation of the new one. canObserve accepts only an
 * existing directory root.
 */
package com.talvolor.bliss.platform.storage.file;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

import java.io.File;
import java.text.Normalizer;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Observes file system changes below a root directory using JNotify.
 */
public class JnotifyFileSystemObserver extends NotifyFilesAtStartFileSystemObserver {
    private static final Logger LOG = Logger.getLogger(JnotifyFileSystemObserver.class);

    /** Jnotify listener ID. */
    private int watchId;

    /** The listener class. */
    public JNotifyEventListener listener;

    /**
     * Private, so instances come only through create.
     */
    private JnotifyFileSystemObserver(final ActivityStream activityStream, File rootPathOfInterest,
                                     StorageNodeFactory nodeFactory, StorageNotificationBusNotifiable eventBus) {
        super(activityStream, rootPathOfInterest, nodeFactory, eventBus);
    }

    /**
     * Returns the FileSystemObserver interface so callers do not depend on JNotify.
     */
    public static FileSystemObserver create(final ActivityStream activityStream, File rootDirectory,
                                            StorageNodeFactory nodeFactory, StorageNotificationBusNotifiable eventBus) {
        return new JnotifyFileSystemObserver(activityStream, rootDirectory, nodeFactory, eventBus);
    }

    @Override
    protected void startWatching() {
        try {
            /*
             * See {@link JNotify} for details on the types of events used.
             */
            int watchMask =
                    JNotify.FILE_CREATED + JNotify.FILE_DELETED + JNotify.FILE_MODIFIED + JNotify.FILE_RENAMED;
            // True means events from every subdirectory below the root reach the listener, not
            // just its direct children.
            boolean watchSubTree = true;
            try {
                // A new listener is created and stored on each start, replacing any earlier one in
                // the public field.
                listener = new JNotifyEventListener();
                // The watch id is assigned only when registration succeeds, and stop relies on it.
                watchId =
                        JNotify.addWatch(getRootPath().getAbsolutePath(), watchMask, watchSubTree, listener);
            } catch (JNotifyException e) {
                LOG.error(
                    "Failed to register file notification listener for " + getRootPath(), e);
            }
        } catch (Throwable t) {
           // The outer catch also takes Errors, not just JNotifyException, so a JNotify setup
           // failure is logged instead of ending the caller's thread.
           logCouldntInitialiseJnotify(t);
        }
    }

   private void logCouldntInitialiseJnotify(Throwable t) {
      LOG.error("Couldn't initialise JNotify: " + t, t);
   }

    @Override
    public void stop() {
        try {
            // Removes the watch registered in startWatching, and any failure is only logged.
            JNotify.removeWatch(watchId);
        } catch (JNotifyException e) {
            LOG.error("Failed to remove file notification listener for " + getRootPath());
        } catch (Throwable t) {
          logCouldntInitialiseJnotify(t);
      }
    }

    public class JNotifyEventListener extends AbstractFileSystemObserverEventListener implements JNotifyListener {

        @Override
        public void fileCreated(int wd, String rootPath, String name) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("(" + wd + ") created: " + rootPath + " " + name);
            }
            // On Mac OS X the name is brought to composed NFC form, so the File built from it
            // compares equal to composed-form paths of the same file.
            if (SystemUtils.IS_OS_MAC_OSX) {
                // Bring the file name into composed (NFC) form on Mac OS X
                Normalizer.Form nfc = Normalizer.Form.NFC;
                if (!Normalizer.isNormalized(name, nfc)) {
                    name = Normalizer.normalize(name, nfc);
                }
            }
            File justCreatedFile = new File(rootPath, name);

            // New files go through the superclass's handleNewFile rather than a direct
            // notification.
            handleNewFile(justCreatedFile);
        }

        @Override
        public void fileDeleted(int wd, String rootPath, String name) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("(" + wd + ") deleted: " + rootPath + " " + name);
            }
            File justDeletedFile = new File(rootPath, name);

            // The deleted path no longer exists, so the filter decision rests on the File's path
            // alone.
            notifyDeletedStorageNodeIfPassesFilter(justDeletedFile);
        }

        @Override
        public void fileModified(int wd, String rootPath, String name) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("(" + wd + ") modified: " + rootPath + " " + name);
            }
            File justModifiedFile = new File(rootPath, name);

            notifyUpdatedStorageNodeIfPassesFilter(justModifiedFile);
        }

        @Override
        public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("(" + wd + ") moved: " + rootPath + " from " + oldName + " to " + newName);
            }
            // The old name may be null, and the deletion is then skipped while the new name is
            // still reported as a new file.
            if (oldName != null) {
                File justDeleteddFile = new File(rootPath, oldName);
                notifyDeletedStorageNodeIfPassesFilter(justDeleteddFile);
            }
            File justCreatedFile = new File(rootPath, newName);
            handleNewFile(justCreatedFile);
        }
    }

    @Override
    public boolean canObserve() {
        // Observation is possible only when the root exists and is a directory.
        return getRootPath().isDirectory();
    }

}
