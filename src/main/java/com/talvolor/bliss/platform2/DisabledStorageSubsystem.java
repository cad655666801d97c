/*
 * Stands in as a storage subsystem that does no storage work. Lifecycle and rescan calls do
 * nothing, it never reports itself started, and its queries return null models, the shared empty
 * tag store and the shared null notification bus. It keeps the storage node factory, progress
 * monitor and client it was built with. Its one route to real storage is setLibraryRoot, which
 * builds a fully wired PlumbedStorageSubsystem from them. PlumbedStorageSubsystem extends this
 * class and reuses its constructor and accessors.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.NullMusicModel;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.EmptyTagStore;
import com.talvolor.bliss.music.tagged.mapper.model.NullTaggedModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

public class DisabledStorageSubsystem implements StorageSubsystem {

    private final StorageNodeFactory snFactory;
    private final WriteableProgressMonitor monitor;
    private final Client client;

    public DisabledStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor, Client client) {
        this.monitor = monitor;
        this.snFactory = snFactory;
        this.client = client;
    }

    /**
     * The stored monitor is not used here. The new subsystem gets the progressMonitor passed in,
     * together with the stored factory and client. This instance is left untouched, and the
     * returned instance is the one that does storage work.
     */
    @Override
    public StorageSubsystem setLibraryRoot(WorkingFiles workingFiles, WriteableProgressMonitor progressMonitor,
            FileSystemObserverProvider provider) throws MusicModelInitialisationException {
        return PlumbedStorageSubsystem.fromScratch(snFactory, provider, client, progressMonitor, workingFiles);
    }

    public WriteableProgressMonitor getMonitor() {
        return monitor;
    }

    protected Client getClient() {
        return client;
    }

    /**
     * A new NullMusicModel is created on every call, so two calls never return the same instance.
     */
    @Override
    public WriteableMusicModel getMusicModelFromSubsystem() {
        return new NullMusicModel();
    }

    @Override
    public void start(boolean rescan) throws InterruptedException {
        // Do nothing
    }

    @Override
    public TagIndex getTagIndex() {
        return EmptyTagStore.INSTANCE;
    }

    /**
     * Goes through stop(), so a subclass that overrides stop but not shutdown still has its stop
     * logic run on shutdown.
     */
    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        return NullStorageNotificationBus.INSTANCE;
    }

    @Override
    public TaggedModel getTaggedModel() {
        return new NullTaggedModel();
    }

    @Override
    public StorageNodeFactory getStorageNodeFactory() {
        return snFactory;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void stop() {
        // DO NOTHING
    }

    @Override
    public void rescan() throws InterruptedException {
        // Do nothing
    }
    
    @Override
    public void rescan(Iterable<? extends StorageNode> foldersToScan) throws InterruptedException {
        // Do nothing
    }

    @Override
    public boolean supportsFilesystemEvents() {
        return false;
    }

	@Override
	public void interruptBegin() {
		// Do nothing
		
	}

	@Override
	public void interruptEnd() {
		// Do nothing
		
	}
}
