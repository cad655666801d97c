/*
 * Wires real storage together from five parts: a map-db tag index, a tagged model backed by it, a
 * music model built from that, a notification bus that feeds file events into the tag index, and
 * file system observers that report to the bus. fromScratch builds these parts in that order, and
 * the constructor only stores them. start and rescan push existing files through a separate rescan
 * bus, which is replaced on each rescan. shutdown releases every part, and setLibraryRoot shuts
 * this instance down and returns a newly built replacement.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.conceptual.MusicModelFactories;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.TagStoreStorageListener;
import com.talvolor.bliss.music.tagged.mapper.TaggedModelFactory;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.bus.AggregatedStorageNotificationBus;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusName;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusNotifiables;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.tagindex.TagIndexFactories;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;

public class PlumbedStorageSubsystem extends DisabledStorageSubsystem {

    private static final Logger LOG = Logger.getLogger(PlumbedStorageSubsystem.class);

    private final Collection<FileSystemObserver> fsObservers;
    private final StorageNotificationBusNotifiable bus;
    private final TagIndex tagIndex;
    private final TaggedModel taggedModel;
    private final WriteableMusicModel musicModel;
    /**
     * Set by start and cleared whenever the observers are stopped, whether by stop or by shutdown.
     */
    private boolean isStarted;
    /**
     * Stays null until the first start with rescan or the first rescan. Each later rescan replaces
     * it.
     */
    private StorageNotificationBusNotifiable busForRescan;

    /**
     * Each part is built from the one before it. The bus gets its TagStoreStorageListener before
     * the provider creates observers for it, so events from those observers reach the tag index.
     */
    public static PlumbedStorageSubsystem fromScratch(StorageNodeFactory snFactory, FileSystemObserverProvider provider,
            Client client, WriteableProgressMonitor monitor, WorkingFiles workingFiles)
            throws MusicModelInitialisationException {
        TagIndex tagIndex = TagIndexFactories.newMapDbTagIndex().newTagStore(snFactory, workingFiles);
        try {
            TaggedModel taggedModel = TaggedModelFactory.newMusicModelFactory(client.getActivityStream(),
                    client.getUntaggedRecognitionStrategy()).backedByTagStore(tagIndex);
            WriteableMusicModel musicModel = MusicModelFactories.mapDb().createMusicModelFromTagModel(taggedModel,
                    monitor, workingFiles, client.getActivityStream());

            StorageNotificationBusNotifiable bus = StorageNotificationBusNotifiables.nonBlockingFsEventsBufferedBus(StorageNotificationBusName.of(PlumbedStorageSubsystem.class.getName()));
            bus.registerInterest(new TagStoreStorageListener(tagIndex));

            Iterable<FileSystemObserver> fsObservers = provider.forBus(bus);
            return new PlumbedStorageSubsystem(snFactory, monitor, tagIndex, taggedModel, musicModel, bus, client,
                    fsObservers);
        } catch (MusicModelInitialisationException e) {
            // Ensure tag index is closed on error. Can't do much about it
            tagIndex.shutdown();
            throw e;
        }
    }

    public PlumbedStorageSubsystem(StorageNodeFactory snFactory, WriteableProgressMonitor monitor, TagIndex tagIndex,
            TaggedModel taggedModel, WriteableMusicModel musicModel, StorageNotificationBusNotifiable bus,
            Client client, Iterable<FileSystemObserver> fsObservers) {
        super(snFactory, monitor, client);
        this.tagIndex = tagIndex;
        this.taggedModel = taggedModel;
        this.musicModel = musicModel;
        this.bus = bus;
        // The observers are copied into a list so they can be iterated and streamed repeatedly,
        // whatever kind of Iterable was given.
        this.fsObservers = Lists.newArrayList(fsObservers);

    }

    /**
     * Shuts the previous rescan bus down before replacing it, so at most one rescan bus is live.
     * It then registers a fresh tag store listener so that rescanned files update the tag index.
     * The new bus must not be null.
     */
    private void resetBusForRescan(StorageNotificationBusNotifiable newBus) {
        if (busForRescan != null) {
            busForRescan.shutdown();
        }
        busForRescan = newBus;
        busForRescan.registerInterest(new TagStoreStorageListener(getTagIndex()));
    }

    /**
     * With rescan, the observers start and also report the files already present. They report
     * through a bus built by notifyUnchangedFilesBus from the client's working files on top of the
     * default rescan bus. Without rescan, the observers only start. isStarted is set before any
     * observer starts.
     */
    @Override
    public void start(boolean rescan) throws InterruptedException {
        isStarted = true;
        if (rescan) {
            resetBusForRescan(StorageNotificationBusNotifiables.notifyUnchangedFilesBus(getClient().getWorkingFiles(),
                    defaultRescanBus()));
            for (FileSystemObserver fsObs : fsObservers) {
                fsObs.startAndNotifyExisting(busForRescan);
            }
        } else {
            for (FileSystemObserver fsObs : fsObservers) {
                fsObs.start();
            }
        }
    }

    @Override
    public void rescan() throws InterruptedException {
        rescan(defaultRescanBus());
    }

    /**
     * Each folder is matched to the first observer whose root equals the folder's library path,
     * and a folder with no matching observer is skipped silently. An interrupt is logged and
     * rethrown, so later folders are not scanned.
     */
    @Override
    public void rescan(Iterable<? extends StorageNode> foldersToScan) throws InterruptedException {
        resetBusForRescan(defaultRescanBus());
        for (StorageNode storageNodeParent : foldersToScan) {
            Optional<FileSystemObserver> matchingFsObs = fsObservers.stream()
                    .filter(fsObs -> fsObs.getRoot().equals(storageNodeParent.getLibraryPath())).findFirst();
            if (matchingFsObs.isPresent()) {
                try {
                    matchingFsObs.get().notifyExisting(storageNodeParent, busForRescan);
                } catch (InterruptedException e) {
                    LOG.warn("Interrupted while rescanning " + foldersToScan);
                    throw e;
                }
            }
        }
    }

    /**
     * Builds a new blocking, low-priority buffered bus over the main bus on every call, so each
     * rescan gets its own.
     */
    private StorageNotificationBusNotifiable defaultRescanBus() {
        return StorageNotificationBusNotifiables.blockingLowPriorityBufferedBus(bus,
                StorageNotificationBusName.of(PlumbedStorageSubsystem.class.getName()));
    }

    private void rescan(StorageNotificationBusNotifiable newBusForRescan) throws InterruptedException {
        resetBusForRescan(newBusForRescan);

        for (FileSystemObserver fsObs : fsObservers) {
            fsObs.notifyExisting(busForRescan);
        }
    }

    /**
     * The replacement uses a new JaudioTaggerBasedFactory, not this instance's node factory. If
     * building it fails, this instance's tag index and music model are shut down before the
     * exception propagates.
     */
    @Override
    public StorageSubsystem setLibraryRoot(WorkingFiles workingFiles, WriteableProgressMonitor progressMonitor,
            FileSystemObserverProvider provider) throws MusicModelInitialisationException {
        // All resources of this instance are released before the replacement is built, every
        // observer included, because fromScratch creates fresh observers. This instance must not
        // be used afterwards.
        shutdown();

        try {
            return fromScratch(new JaudioTaggerBasedFactory(), provider, getClient(), progressMonitor, workingFiles);
        } catch (MusicModelInitialisationException e) {
            if (null != tagIndex) {
                tagIndex.shutdown();
            }
            if (null != musicModel) {
                musicModel.shutdown();
            }
            throw e;
        }
    }

    /**
     * Shuts down the buses first, then the tag index and the music model, and finally stops the
     * observers, which also clears isStarted.
     */
    @Override
    public void shutdown() {
        bus.shutdown();
        if (null != busForRescan) {
            busForRescan.shutdown();
        }
        tagIndex.shutdown();
        musicModel.shutdown();
        stopFsObservers();
    }

    private void stopFsObservers() {
        for (FileSystemObserver fsObs : fsObservers) {
            fsObs.stop();
        }
        isStarted = false;
    }

    /**
     * Unlike shutdown, stop leaves the buses, the tag index and the music model open. It only
     * halts the observers and cancels pending music model assessments.
     */
    @Override
    public void stop() {
        stopFsObservers();
        musicModel.cancelAssessments();
        super.stop();
    }

    /**
     * Once a rescan bus exists, callers get an aggregate of the main and rescan buses. Before that
     * they get the main bus alone.
     */
    @Override
    public StorageNotificationBus getStorageNotificationBus() {
        if (busForRescan != null)
            return new AggregatedStorageNotificationBus(bus, busForRescan);
        return bus;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public WriteableMusicModel getMusicModelFromSubsystem() {
        return musicModel;
    }

    @Override
    public TaggedModel getTaggedModel() {
        return taggedModel;
    }

    @Override
    public TagIndex getTagIndex() {
        return tagIndex;
    }

    /**
     * True if at least one observer can observe, and false when there are no observers.
     */
    @Override
    public boolean supportsFilesystemEvents() {
        return Iterables.any(fsObservers, new Predicate<FileSystemObserver>() {

            @Override
            public boolean apply(FileSystemObserver observer) {
                return observer.canObserve();
            }

        });
    }

    /**
     * Passes the interrupt to the music model, the tag index, the rescan bus if one exists, and
     * the main bus, in that order. interruptEnd follows the same order.
     */
    @Override
    public void interruptBegin() {
    	super.interruptBegin();
    	musicModel.interruptBegin();
    	tagIndex.interruptBegin();
    	if (null != busForRescan) {
            busForRescan.interruptBegin();
        }
    	bus.interruptBegin();
    }
    
    @Override
    public void interruptEnd() {
    	super.interruptEnd();
    	musicModel.interruptEnd();
    	tagIndex.interruptEnd();
    	if (null != busForRescan) {
            busForRescan.interruptEnd();
        }
    	bus.interruptEnd();
    }

}
