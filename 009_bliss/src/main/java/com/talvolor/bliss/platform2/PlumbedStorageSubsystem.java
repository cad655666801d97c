/*
 * Wires a MapDB tag index, a tagged model, a music model, a notification bus and file-system
 * observers into one storage subsystem. fromScratch builds these in dependency order and
 * subscribes the tag index to the bus, so file events update the index. start launches the
 * observers and can replay existing files through a separate rescan bus. setLibraryRoot tears
 * everything down and returns a fresh subsystem, so the old instance should not be used
 * afterwards.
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
import com.talvolor.bliss.platform.storage.bus.AggregatedStorageNotificationBus;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusName;
import com.talvolor.bliss.platform.storage.bus.StorageNotificationBusNotifiables;
import com.talvolor.bliss.platform.storage.file.FileSystemObserverPredicates;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.tagindex.TagIndexFactories;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;

public class PlumbedStorageSubsystem extends DisabledStorageSubsystem {

	private static final Logger LOG = Logger.getLogger(PlumbedStorageSubsystem.class);

	/**
	 * The tag index is created first because both models depend on it. If building a model fails,
	 * the index is shut down before the exception is rethrown, so it does not stay open.
	 */
	public static PlumbedStorageSubsystem fromScratch(final StorageNodeFactory snFactory, final FileSystemObserverProvider provider,
			final Client client, final WriteableProgressMonitor monitor, final WorkingFiles workingFiles)
			throws MusicModelInitialisationException {

		final TagIndex tagIndex = TagIndexFactories.newMapDbTagIndex().newTagStore(snFactory, workingFiles);
		try {
			final TaggedModel taggedModel = TaggedModelFactory.newMusicModelFactory(client.getActivityStream(), client.getUntaggedRecognitionStrategy())
					.backedByTagStore(tagIndex);
			final WriteableMusicModel musicModel = MusicModelFactories.mapDb().createMusicModelFromTagModel(taggedModel, monitor, workingFiles,
					client.getActivityStream());
			final StorageNotificationBusNotifiable bus = StorageNotificationBusNotifiables.nonBlockingFsEventsBufferedBus(StorageNotificationBusName
					.of(PlumbedStorageSubsystem.class.getName()));
			// This listener makes every storage event on the main bus update the tag index.
			bus.registerInterest(new TagStoreStorageListener(tagIndex));
			final Iterable<FileSystemObserver> fsObservers = provider.forBus(bus);
			return new PlumbedStorageSubsystem(snFactory, monitor, tagIndex, taggedModel, musicModel, bus, client, fsObservers);
		} catch (final MusicModelInitialisationException e) {
			tagIndex.shutdown();
			throw e;
		}
	}

	private final Collection<FileSystemObserver> fsObservers;
	private final StorageNotificationBusNotifiable bus;
	private final TagIndex tagIndex;
	private final TaggedModel taggedModel;
	private final WriteableMusicModel musicModel;
	/**
	 * Set by start and cleared by stopFsObservers, which runs from stop, shutdown and
	 * setLibraryRoot.
	 */
	private boolean isStarted;
	/**
	 * Stays null until the first start(true) or rescan. Once it is set, shutdown, interrupts and
	 * getStorageNotificationBus all include it.
	 */
	private StorageNotificationBusNotifiable busForRescan;

	public PlumbedStorageSubsystem(final StorageNodeFactory snFactory, final WriteableProgressMonitor monitor, final TagIndex tagIndex,
			final TaggedModel taggedModel, final WriteableMusicModel musicModel, final StorageNotificationBusNotifiable bus,
			final Client client, final Iterable<FileSystemObserver> fsObservers) {
		super(snFactory, monitor, client);
		this.tagIndex = tagIndex;
		this.taggedModel = taggedModel;
		this.musicModel = musicModel;
		this.bus = bus;
		// The observers are copied into a mutable list, because stopForFsObs removes entries from
		// it.
		this.fsObservers = Lists.newArrayList(fsObservers);
	}

	/**
	 * Each rescan gets a new bus; the previous one is shut down first, and the new one gets its
	 * own tag-index listener so that replayed files update the index.
	 */
	private void resetBusForRescan(final StorageNotificationBusNotifiable newBus) {
		if (busForRescan != null) {
			busForRescan.shutdown();
		}
		this.busForRescan = newBus;
		busForRescan.registerInterest(new TagStoreStorageListener(getTagIndex()));
	}

	@Override
	public void start(final boolean rescan) {
		this.isStarted = true;
		if (rescan) {
			// On a rescanning start, the default rescan bus is wrapped with
			// notifyUnchangedFilesBus over the client's working files, and each observer starts
			// while reporting the files that already exist.
			resetBusForRescan(StorageNotificationBusNotifiables.notifyUnchangedFilesBus(getClient().getWorkingFiles(), defaultRescanBus()));
			for (final FileSystemObserver fsObs : fsObservers) {
				fsObs.startAndNotifyExisting(busForRescan);
			}
		} else {
			for (final FileSystemObserver fsObs : fsObservers) {
				fsObs.start();
			}
		}
	}

	@Override
	public void rescan() {
		rescan(defaultRescanBus());
	}

	/**
	 * Each call creates a new blocking, low-priority buffered bus on top of the main bus.
	 */
	private StorageNotificationBusNotifiable defaultRescanBus() {
		return StorageNotificationBusNotifiables.blockingLowPriorityBufferedBus(bus,
				StorageNotificationBusName.of(PlumbedStorageSubsystem.class.getName()));
	}

	private void rescan(final StorageNotificationBusNotifiable newBusForRescan) {
		try {
			resetBusForRescan(newBusForRescan);
			for (final FileSystemObserver fsObs : fsObservers) {
				fsObs.notifyExisting(busForRescan);
			}
		} catch (final InterruptedException e) {
			LOG.info("Interrupted while sending all existing files");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public StorageSubsystem setLibraryRoot(final WorkingFiles workingFiles, final FileSystemObserverProvider provider) throws MusicModelInitialisationException {
		// Buses, the index and the model are all shut down before fromScratch runs, so the new
		// subsystem built for the given working files does not share them.
		bus.shutdown();
		if (busForRescan != null) {
			busForRescan.shutdown();
		}
		tagIndex.shutdown();
		musicModel.shutdown();
		// Every current observer is stopped, because fromScratch creates fresh observers.
		stopFsObservers();

		try {
			return fromScratch(new JaudioTaggerBasedFactory(), provider, getClient(), getMonitor(), workingFiles);
		} catch (final MusicModelInitialisationException e) {
			if (tagIndex != null) {
				tagIndex.shutdown();
			}
			if (musicModel != null) {
				musicModel.shutdown();
			}
			throw e;
		}
	}

	private StorageSubsystem stopForRoot(final File removedLibDir) {
		// Iterables.filter returns a live view of fsObservers.
		final Iterable<FileSystemObserver> fsObsToStop = Iterables.filter(fsObservers, FileSystemObserverPredicates.rootEquals(removedLibDir));
		return stopForFsObs(fsObsToStop);
	}

	private StorageSubsystem stopForFsObs(final Iterable<FileSystemObserver> fsObsToStop) {
		for (final FileSystemObserver fileSystemObserver : fsObsToStop) {
			fileSystemObserver.stop();
		}
		// The view is copied before removal so the set being removed stays fixed while fsObservers
		// changes. The returned subsystem reuses the same index, models and bus.
		Iterables.removeAll(fsObservers, ImmutableList.copyOf(fsObsToStop));
		return new PlumbedStorageSubsystem(getStorageNodeFactory(), getMonitor(), tagIndex, taggedModel, musicModel, bus, getClient(), fsObservers);
	}

	@Override
	public void shutdown() {
		bus.shutdown();
		if (busForRescan != null) {
			busForRescan.shutdown();
		}
		tagIndex.shutdown();
		musicModel.shutdown();
		stopFsObservers();
	}

	private void stopFsObservers() {
		for (final FileSystemObserver fsObs : fsObservers) {
			fsObs.stop();
		}
		isStarted = false;
	}

	@Override
	public void stop() {
		stopFsObservers();
		musicModel.cancelAssessments();
		musicModel.dontAssessFor(10000L);
		super.stop();
	}

	@Override
	public StorageNotificationBus getStorageNotificationBus() {
		// While a rescan bus exists, callers get an aggregate of both buses, so replayed files and
		// live events reach the same listeners.
		if (busForRescan != null) {
			return new AggregatedStorageNotificationBus(bus, busForRescan);
		}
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

	@Override
	public boolean supportsFilesystemEvents() {
		// True when at least one observer can observe; with no observers it is false.
		return Iterables.any(fsObservers, new Predicate<FileSystemObserver>() {
			@Override
			public boolean apply(final FileSystemObserver observer) {
				return observer.canObserve();
			}
		});
	}

	@Override
	public void interruptBegin() {
		// Interrupts spread from the parent to the music model, the tag index, the rescan bus if
		// any, and then the main bus; interruptEnd keeps the same order.
		super.interruptBegin();
		musicModel.interruptBegin();
		tagIndex.interruptBegin();
		if (busForRescan != null) {
			busForRescan.interruptBegin();
		}
		bus.interruptBegin();
	}

	@Override
	public void interruptEnd() {
		super.interruptEnd();
		musicModel.interruptEnd();
		tagIndex.interruptEnd();
		if (busForRescan != null) {
			busForRescan.interruptEnd();
		}
		bus.interruptEnd();
	}

}
