/*
 * Filters update notifications so that a file is forwarded to the wrapped notifiable only when its
 * file-system last-modified time or length differs from the values last recorded for it. The
 * recorded values live in a MapDB B-tree, keyed by the node's identifier and held in a file
 * database from WorkingFiles, so they persist across restarts. Each batch of updates is compared,
 * recorded and committed under interruptLock, and only then forwarded. interruptBegin and
 * interruptEnd hold that same lock, so updates, removals and clearInfo wait while an interrupt is
 * in progress.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.log4j.Logger;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * A notifiable decorator that ignores updates for files that have not
 * changed their file system last modified or length since the last
 * time notifyUpdatedStorageNode was called for the given file.
 *
 */
public class ForwardChangedStorageNodesStorageNotificationBusNotifiable extends WrappingStorageNotificationBusNotifiable {
    
    private static final Logger LOG = Logger.getLogger(ForwardChangedStorageNodesStorageNotificationBusNotifiable.class);
    
    private static final String FILE_INFO_BTREE_NAME = "fileInfo";
    
    /**
     * File-backed database opened in the constructor and committed after each update batch,
     * removal and clear.
     */
    private DB db;
    /**
     * Created lazily by getFileInfoTree; clearInfo sets it back to null so that the next access
     * recreates the tree.
     */
    private BTreeMap<URI, Info> fileInfoTree;
    /**
     * Guards every read and write of the tree; interruptBegin takes it and keeps it until
     * interruptEnd.
     */
    private ReentrantLock interruptLock = new ReentrantLock();

    public ForwardChangedStorageNodesStorageNotificationBusNotifiable(WorkingFiles workingFiles, StorageNotificationBusNotifiable wrapped) {
        super(wrapped);
        File dbFile = workingFiles.fileInfoFile();
        DBMaker dbMaker = DBMaker.newFileDB(dbFile).cacheSoftRefEnable();
        // Info entries are stored in this file and survive restarts.
        this.db = dbMaker.closeOnJvmShutdown().mmapFileEnableIfSupported().make();
    }

    @Override
    public void notifyUpdatedStorageNode(StorageNode... node) throws InterruptedException {
        final List<StorageNode> toNotify = Lists.newArrayListWithCapacity(node.length);
        final List<StorageNode> toIgnore = Lists.newArrayList();

        // Interruptible acquisition, so a thread waiting here during an interrupt can leave with
        // InterruptedException instead of blocking indefinitely.
        interruptLock.lockInterruptibly();
        try {
            for (StorageNode storageNode : node) {
                try {
                    BTreeMap<URI, Info> fileInfoTree = getFileInfoTree();
                    Info info = createInfoFileContents(storageNode);
                    Info existingInfo = fileInfoTree.get(identifier(storageNode));
                    // A node with no stored entry is always forwarded; for example, stored (1000
                    // ms, 42 bytes) against current (1000, 42) is ignored, while current (2000,
                    // 42) overwrites the entry and is forwarded.
                    if (existingInfo != null) {
                        // If both last modified millis and length match then skip the notification
                        if (!new EqualsBuilder().append(info.lastModifiedMillis, existingInfo.lastModifiedMillis).append(info.sizeBytes, existingInfo.sizeBytes).isEquals()) {
                            writeNewInfoAndSendUpdate(toNotify, storageNode, fileInfoTree, info);
                        }
                        else {
                            toIgnore.add(storageNode);
                        }
                    }
                    else {
                        writeNewInfoAndSendUpdate(toNotify, storageNode, fileInfoTree, info);
                    }
                }
                catch (IOException e) {
                    LOG.warn("Failed to lookup or write file info for " + storageNode.toString() + ". Will pass regardless", e);
                }
            }

            // Commits once per batch rather than once per node, so the stored entries for the
            // whole batch are persisted together.
            db.commit();
        }
        finally {
            interruptLock.unlock();
        }
        
        if (LOG.isInfoEnabled() && !toIgnore.isEmpty()) {
            LOG.info("Will ignore unchanged files: " + toIgnore);
        }

        // Forwarding happens after the lock is released, and it happens even when every node was
        // ignored, in which case the array is empty.
        notifyWrappedUpdatedStorageNode(Iterables.toArray(toNotify, StorageNode.class));
    }

    /**
     * Identifer, that is forced to be lower case on case insensitive file systems.
     *
     * @param storageNode storage node to get the identifier for
     * @return identifier
     */
    private URI identifier(StorageNode storageNode) {
        URI identifer = storageNode.getIdentifer();
        // Unless the node is on a case-sensitive file system, the URI is lower-cased, so
        // "file:/Data/A.txt" and "file:/data/a.txt" share one entry.
        return StorageNodes.anySnsOnCaseSensitiveFilesystem(ImmutableList.of(storageNode)) ? identifer : URI.create(identifer.toString().toLowerCase());
    }

    private BTreeMap<URI, Info> getFileInfoTree() {
        if (fileInfoTree != null) {
            return fileInfoTree;
        }
        // Double-checked initialisation: the second null test stops two threads from both creating
        // the tree.
        synchronized (db) {
            if (fileInfoTree != null) {
                return fileInfoTree;
            }
            // makeOrGet reopens the tree already stored in the file, so entries recorded before a
            // restart are found again.
            fileInfoTree = db.createTreeMap(FILE_INFO_BTREE_NAME).makeOrGet();
            db.commit();
        }
        return fileInfoTree;
    }

    private void writeNewInfoAndSendUpdate(List<StorageNode> toNotify, StorageNode storageNode, BTreeMap<URI, Info> fileInfoTree, Info info) throws IOException {
        fileInfoTree.put(identifier(storageNode), info);
        toNotify.add(storageNode);
    }

    private Info createInfoFileContents(StorageNode storageNode) {
        // java.io.File requires an absolute file-scheme URI, and it reports 0 for both length and
        // last-modified when the file does not exist.
        File snFile = new File(identifier(storageNode));
        return new Info(snFile.lastModified(), snFile.length());
    }

    @Override
    public void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
        // Uses uninterruptible locking, unlike the update path, so a removal waits out an
        // interrupt rather than throwing.
        interruptLock.lock();
        try {
            BTreeMap<URI, Info> fileInfoTree = getFileInfoTree();
            fileInfoTree.remove(identifier(node));
            db.commit();
        }
        finally {
            interruptLock.unlock();
        }
        notifyWrappedRemovedStorageNode(node);
    }

    public void clearInfo() throws IOException {
        interruptLock.lock();
        try {
            // Deletes the named tree from the database, so every node is treated as new and
            // forwarded on its next update.
            db.delete(FILE_INFO_BTREE_NAME);
            fileInfoTree = null;
            db.commit();
        }
        finally {
            interruptLock.unlock();
        }
    }

    /**
     * Serializable so that MapDB can store it as a tree value; the two fields are the only values
     * compared.
     */
    public static class Info implements Serializable {

        private long lastModifiedMillis;
        private long sizeBytes;

        public Info() {
        }

        public Info(long lastModified, long length) {
            this.lastModifiedMillis = lastModified;
            this.sizeBytes = length;
        }
    }

    @Override
    public void interruptBegin() {
        super.interruptBegin();
        // Called after super.interruptBegin, and the lock is held until interruptEnd on the same
        // thread.
        interruptLock.lock();
    }

    @Override
    public void interruptEnd() {
        super.interruptEnd();
        // Skips unlocking when the current thread does not hold the lock, such as an
        // interruptEnd without interruptBegin.
        if (interruptLock.isHeldByCurrentThread()) {
            interruptLock.unlock();
        }
    }
}
