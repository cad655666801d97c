/*
 * Serves as an inert storage subsystem for a library location that is not a usable directory.
 * Queries return empty or null-object values, start, stop and rescan do nothing, and isStarted is
 * always false. The only real work is in changeLibraryRoot, which hands control to the given
 * command so that a new subsystem replaces this one.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.NullMusicModel;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.EmptyTagStore;
import com.talvolor.bliss.music.tagged.mapper.model.NullTaggedModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.model.ChangeStorageSubsystemCommand;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

public class NotMonitoringStorageSubsystem implements StorageSubsystem {

    /**
     * Returned unchanged by getStorageNodeFactory, so callers can still create nodes even though
     * no root is watched.
     */
    private final StorageNodeFactory snFactory;
    /**
     * Kept only for getMonitor; no method here reports progress to it.
     */
    private final WriteableProgressMonitor monitor;

    public NotMonitoringStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor) {
        this.monitor = monitor;
        this.snFactory = snFactory;
    }

    @Override
    public StorageSubsystem changeLibraryRoot(ChangeStorageSubsystemCommand cmd) throws MusicModelInitialisationException {
        // shutdown only calls stop, which does nothing, so the result is simply whatever subsystem
        // the command returns, and the command's exceptions propagate to the caller.
        shutdown();
        return cmd.changeStorageSubsystem();
    }

    public WriteableProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * We have no model, return empty.
     */
    @Override
    public WriteableMusicModel getMusicModelFromSubsystem() {
        // A new empty model is built on every call, so two callers never receive the same
        // instance.
        return new NullMusicModel();
    }

    /**
     * Not started
     */
    @Override
    public void start() {
        // NOOP
    }

    /**
     * We have no index, return empty.
     */
    @Override
    public TagIndex getTagIndex() {
        // A shared singleton empty index is returned, unlike the models, which are created fresh
        // each time.
        return EmptyTagStore.INSTANCE;
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        return NullStorageNotificationBus.INSTANCE;
    }

    /**
     * We have no model, return empty.
     */
    @Override
    public TaggedModel getTaggedModel() {
        return new NullTaggedModel();
    }

    @Override
    public StorageNodeFactory getStorageNodeFactory() {
        return snFactory;
    }

    /**
     * Never started.
     */
    @Override
    public boolean isStarted() {
        return false;
    }

    /**
     * Won't start, so won't stop.
     */
    @Override
    public void stop() {
        // No-op
    }

    /**
     * No files
     */
    @Override
    public void rescan() {
        // no op
    }

    @Override
    public boolean supportsFilesystemEvents() {
        // Reports false, so no file-system events will arrive; the notification bus is the null
        // instance as well.
        return false;
    }
}
