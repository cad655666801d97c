/*
 * A StorageBus built on a fixed snapshot of storage nodes and not on a live file system. A rescan
 * gives back that snapshot. Shutdown and stopping observers do nothing, and it reports no
 * file-system event support. Every other operation throws UnsupportedOperationException.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.client.MusicLibrary;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.google.common.collect.ImmutableList;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Collection;
import java.util.List;

public class StaticStorageBus implements StorageBus {
    /**
     * The Guava copy is immutable and rejects null elements, so later changes to the caller's
     * collection do not reach this bus.
     */
    private final List<? extends StorageNode> sns;

    public StaticStorageBus(Collection<? extends StorageNode> storageNodes) {
        this.sns = ImmutableList.copyOf(storageNodes);
    }

    @Override
    public Flowable<FlowableStorageNotificationBusNotifiable.StorageNodeEvents> start() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Flowable<List<StorageNode>> rescan(boolean onlyChanged) throws InterruptedException {
        // fromArray with one argument emits the whole list as a single item and then completes.
        // The onlyChanged flag has no effect. The cast compiles only as an unchecked cast, and the
        // list is read-only.
        return Flowable.fromArray((List<StorageNode>) sns);
    }

    @Override
    public Flowable<List<StorageNode>> rescan(Iterable<? extends StorageNode> foldersToScan) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<? extends StorageNode> findChildren(StorageNode parent) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() throws InterruptedException {

    }

    @Override
    public StorageBus restartForFilesystem(FileSystemObserverProvider fsObserverProvider, TaggedModel taggedModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopFsObservers() {

    }

    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsFilesystemEvents() {
        // No file-system observers are ever attached to this bus.
        return false;
    }

    @Override
    public Collection<MusicLibrary> getMusicLibraries() {
        throw new UnsupportedOperationException();
    }
}
