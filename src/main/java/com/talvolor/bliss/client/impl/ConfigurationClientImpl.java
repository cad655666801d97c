/*
 * Acts as the client front end for a music library platform: it owns the current storage
 * subsystem, activity stream, untagged-suggestion mapper, progress monitor and lookup-service
 * broker, and replaces them when the library changes or stored data is cleared. A library change
 * runs from setMusicLibraries (validate, then persist) through init into changeMusicLibrary, which
 * rebuilds the subsystem and hooks a chain of listeners that ends at the policy distributor. Scans
 * run on a single-thread platform executor, and the latest Future is kept in
 * existingPlatformExecutorTask; start and rescan(boolean) cancel the tracked task before they
 * submit a new one. Most steps that swap or drive shared components are wrapped in
 * interruptBegin/interruptEnd on the activity stream and storage subsystem. getContext hands out a
 * Platform view whose methods read these fields at call time.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.StorageClient;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.music.conceptual.DelegateStorageMusicModel;
import com.talvolor.bliss.music.conceptual.DisallowAlbumsWithNonExistentStorageNodesMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.BufferedMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ExclusiveAlbumMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.MusicModelListener;
import com.talvolor.bliss.music.conceptual.model.PlatformAlbumMapperImpl;
import com.talvolor.bliss.music.conceptual.model.ThreadedMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.MusicPolicyPredicates;
import com.talvolor.bliss.music.policy2.NullMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy2.MusicPolicyClientInternal;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.activity.model.ScanActivitySource;
import com.talvolor.bliss.platform.activity.model.SystemActivitySource;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.model.StorageNodeMapper;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.AudioFileCache;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations;
import com.talvolor.bliss.platform.util2.OperatingSystemUtils;
import com.talvolor.bliss.platform2.AggregateProgressMonitor;
import com.talvolor.bliss.platform2.MultipleRootDirectoryFileSystemObserverProvider;
import com.talvolor.bliss.platform2.MutableInMemoryProgressMonitor;
import com.talvolor.bliss.platform2.StorageSubsystemFactory;
import com.talvolor.bliss.untagged.NullUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;
import com.talvolor.bliss.untagged2.UntaggedRecognitionStrategyFactory;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.mapdb.MapDbUtils;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.ThreadFactories;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class ConfigurationClientImpl implements Client {
	private static final Logger LOG = Logger.getLogger(ConfigurationClientImpl.class);
	private final MusicPolicyDistributor distributor;
	private final MusicPolicyClientInternal policyClient;
	private final MusicPolicyConfigurationProvider configProvider;
	/**
	 * One worker thread runs the scan tasks from start, both rescan methods and clearAndRescan, so
	 * these tasks never overlap one another.
	 */
	private final ExecutorService platformExecutor;
	/**
	 * Runs the operations passed to Platform.runMusicModelOp on its own single thread, so
	 * re-evaluations can run alongside a scan but never alongside each other.
	 */
	private final ExecutorService reEvalExecutor;
	/**
	 * Replaced with a fresh instance on each library change; getProgressMonitor combines whichever
	 * instance is current with the notification bus's monitor.
	 */
	private WriteableProgressMonitor progressMonitor = new MutableInMemoryProgressMonitor();
	/**
	 * Starts as a disabled subsystem; changeMusicLibrary and clearAndRescan replace it, and every
	 * accessor reads the field at call time.
	 */
	private StorageSubsystem storageSubsystem;
	private ActivityStream activityStream;
	private final FileSystemObserverFactory fileSystemObserverFactory;
	/**
	 * Null until the first scan is submitted; a non-null Future that is not done means a scan is
	 * queued or running, and isPlatformBusy relies on that.
	 */
	private Future<?> existingPlatformExecutorTask;
	/**
	 * Tracks only the latest re-evaluation submitted through runMusicModelOp, so that the next
	 * call can cancel it.
	 */
	private Future<?> existingReevalExecutorTask;
	private UntaggedRecognitionStrategyFactory untaggedRecognitionStrategyFactory;
	private UntaggedSuggestionMapper untaggedMapper;
	private UntaggedRecognitionStrategy untaggedRecognitionStrategy;
	private final Supplier<Version> currentVersionSupplier;
	private final InformationSource is;
	/**
	 * Not final: updateConfiguration stores the broker returned by configUpdated, and
	 * clearAndRescan shuts it down and builds a new one.
	 */
	private LookupServiceBroker lsb;
	private final Supplier<WorkingFiles> workingFilesSupplier;
	private final Supplier<FileInfoDb> fileInfoDbSupplier;

	@Inject
	public ConfigurationClientImpl(
			MusicPolicyDistributor distributor,
			MusicPolicyConfigurationProvider musicPolicyConfigurationProvider,
			MusicPolicyClientInternal policyClient,
			UntaggedRecognitionStrategyFactory untaggedRecognitionStrategyFactory,
			Supplier<Version> currentVersionSupplier,
			FileSystemObserverFactory fileSystemObserverFactory,
			InformationSource is,
			Supplier<WorkingFiles> workingFilesSupplier,
			Supplier<FileInfoDb> fileInfoDbSupplier) {

		this.distributor = distributor;
		this.currentVersionSupplier = currentVersionSupplier;
		this.policyClient = policyClient;
		this.configProvider = musicPolicyConfigurationProvider;
		this.fileSystemObserverFactory = fileSystemObserverFactory;
		// The disabled subsystem receives this instance's own progress monitor, the one created by
		// the field initialiser.
		this.storageSubsystem = StorageSubsystemFactory.createDisabledStorageSubsystem(this, new JaudioTaggerBasedFactory(), progressMonitor);
		this.activityStream = ActivityStreams.nullInstance();
		this.untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
		this.untaggedRecognitionStrategyFactory = untaggedRecognitionStrategyFactory;
		this.is = is;
		this.workingFilesSupplier = workingFilesSupplier;
		this.fileInfoDbSupplier = fileInfoDbSupplier;
		// Must come after policyClient is assigned, because initLookupServiceBroker reads the
		// policy client's query modifiers.
		this.lsb = initLookupServiceBroker();

		// Each executor has one thread, so the tasks on it run strictly in submission order.
		platformExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormatSuffixWithDateAndClassLoader("platformExecutor", getClass().getClassLoader()));
		reEvalExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormatSuffixWithDateAndClassLoader("reevalExecutor", getClass().getClassLoader()));
	}

	private LookupServiceBroker initLookupServiceBroker() {
		// Called once at construction and again in clearAndRescan after the old broker has been
		// shut down.
		return LookupServiceBroker.LookupServiceBrokers.fromConfig(policyClient.getQueryModifiers());
	}

	public Iterable<MusicPolicyConfiguration> getPolicyConfigurations() {
		// Iterables.transform gives a lazy view, so each iteration runs createPolicyWrapper again
		// against the provider's configuration at that moment.
		return Iterables.transform(policyClient.getPolicies(), new Function<MusicPolicy, MusicPolicyConfiguration>() {
			@Override
			public MusicPolicyConfiguration apply(MusicPolicy from) {
				return createPolicyWrapper(from);
			}
		});
	}

	@Override
	public Iterable<String> getMusicLibraries() {
		return configProvider.getMusicDirectory();
	}

	public void setMusicLibraries(Iterable<String> libraryLocations) throws MusicModelInitialisationException {
		// Every location is checked before anything is persisted, so one bad path leaves the
		// stored configuration untouched; for ["/music", "/missing"] the second entry throws and
		// updateMusicDirectory is never called. An empty iterable passes and is stored.
		for (String libraryLocation : libraryLocations) {
			File newLibDirForValidation = new File(libraryLocation);
			if (!newLibDirForValidation.exists()) {
				throw new IllegalArgumentException("Couldn't find a music library at " + newLibDirForValidation + ". The directory containing your music library must exist.");
			}
			if (newLibDirForValidation.isFile()) {
				throw new IllegalArgumentException(newLibDirForValidation + " is a file. Music library must be a directory.");
			}
			if (!newLibDirForValidation.canRead()) {
				throw new IllegalArgumentException(newLibDirForValidation + " could not be read. Music library must be fully readable.");
			}
		}
		try {
			// An IOException here is wrapped in a RuntimeException, and the library is then not
			// re-initialised.
			configProvider.updateMusicDirectory(libraryLocations);
		} catch (IOException e) {
			throw new RuntimeException("Failed to update music directory '" + libraryLocations + "'", e);
		}
		// Runs only after the directories are persisted, so a MusicModelInitialisationException
		// from here leaves the new directories stored.
		init(libraryLocations);
	}

	public void init(Iterable<String> libraryLocations) throws MusicModelInitialisationException {
		if (LOG.isInfoEnabled()) {
			LOG.info("init() - current MM location: " + getWorkingFiles().musicModelFile().getAbsolutePath());
		}
		// The transform is a lazy view, so the strings are turned into Files only when
		// changeMusicLibrary iterates them.
		Iterable<File> newLibDirsForValidation = Iterables.transform(libraryLocations, FileFunctions.FOR_STRING);
		changeMusicLibrary(newLibDirsForValidation);
	}

	@Override
	public WorkingFiles getWorkingFiles() {
		return workingFilesSupplier.get();
	}

	private void changeMusicLibrary(Iterable<File> libs) throws MusicModelInitialisationException {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started changeMusicLibrary(Iterable<File>) of " + musicDirectoryToString());
		}

		WorkingFiles currentWorkingFiles = getWorkingFiles();
		// A new monitor is installed before the untagged pair and the new subsystem are created,
		// so they report into it and not into the previous one.
		this.progressMonitor = new MutableInMemoryProgressMonitor();

		// The old mapper is shut down before the factory builds its replacement; on the first call
		// this is NullUntaggedSuggestionMapper.
		this.untaggedMapper.shutdown();
		Tuple<UntaggedSuggestionMapper, UntaggedRecognitionStrategy> tuple = untaggedRecognitionStrategyFactory.create(this, progressMonitor);
		this.untaggedMapper = tuple.a;
		this.untaggedRecognitionStrategy = tuple.b;

		// Begins interruption on the current, and therefore old, stream and subsystem; the finally
		// block ends it through the locals oldAs and oldSS, because the fields are reassigned
		// inside the try.
		interruptBegin();

		StorageSubsystem oldSS = this.storageSubsystem;
		ActivityStream oldAs = this.activityStream;
		try {
			// The old stream is closed before a new one is opened for the same working files.
			oldAs.shutdown();

			this.activityStream = ActivityStreams.forLibrary(currentWorkingFiles);
			try {
				// setLibraryRoot is called on the old subsystem and returns the one that replaces
				// it; the observer provider gets the new stream through getActivityStream, because
				// the field was already updated on the line above.
				this.storageSubsystem = oldSS
						.setLibraryRoot(currentWorkingFiles,
								progressMonitor,
								new MultipleRootDirectoryFileSystemObserverProvider(
										getActivityStream(), fileSystemObserverFactory, new JaudioTaggerBasedFactory(), ImmutableList
												.<File> of(), libs));
			} catch (MusicModelInitialisationException e) {
				// With an exception message of "disk full" this yields "Failed to initialise
				// database, possible corruption: disk full"; a null message yields the text with
				// no suffix.
				String msg = "Failed to initialise database, possible corruption"
						+ Optional.fromNullable(e.getMessage()).transform(StringFunctions.prepend(": ")).or("");
				// The failure is recorded on the new stream, then that stream and the
				// untagged mapper are shut down and the exception is rethrown. The activityStream
				// field already holds the new stream at this point.
				Activity newActivity = activityStream.newActivity(ActivityBuilders.textActivity(msg).from(SystemActivitySource.INSTANCE));
				Activities.commit(activityStream, newActivity);
				activityStream.shutdown();
				untaggedMapper.shutdown();
				// The fields drop the shut-down instances; storageSubsystem still holds oldSS,
				// because the assignment never completed.
				activityStream = NullActivityStream.INSTANCE;
				untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
				throw e;
			}
		} finally {
			// Ends interruption on exactly the objects that interruptBegin started it on, whether
			// or not the replacement succeeded.
			oldAs.interruptEnd();
			oldSS.interruptEnd();
		}

		// This second bracket acts on the newly installed stream and subsystem.
		interruptBegin();
		try {
			WriteableMusicModel newMm = storageSubsystem.getMusicModelFromSubsystem();
			// Model events reach the distributor only after passing through each wrapper in turn,
			// outermost first; the chain is attached only to the model from this subsystem.
			newMm.addMusicModelListener(new DisallowAlbumsWithNonExistentStorageNodesMusicModelListener(
					new BufferedMusicModelListener(new ExclusiveAlbumMusicModelListener(new ThreadedMusicModelListener(new MusicModelListener[] { distributor }), newMm, activityStream,
							storageSubsystem.getTaggedModel()))));

			// Any scan still queued or running is cancelled with interruption; unlike
			// cancelExistingPlatformExecutorTask, a failed cancel is not logged here.
			if (existingPlatformExecutorTask != null && !existingPlatformExecutorTask.isDone()) {
				existingPlatformExecutorTask.cancel(true);
			}

			LOG.info("Finished changing music library to " + Joiner.on(",").join(libs));
		} finally {
			interruptEnd();
		}
	}

	private void interruptEnd() {
		// The fields are read at call time, so begin and end pair up only if neither field changed
		// in between; changeMusicLibrary holds locals for that reason.
		activityStream.interruptEnd();
		storageSubsystem.interruptEnd();
	}

	private void interruptBegin() {
		// Callers pair this with interruptEnd in a finally block, activity stream first and
		// subsystem second, matching the order in interruptEnd.
		activityStream.interruptBegin();
		storageSubsystem.interruptBegin();
	}

	public MusicPolicyConfiguration findPolicyConfigurations(MusicPolicyName name) {
		// A name with no policy gives NullMusicPolicyConfiguration through createPolicyWrapper.
		return createPolicyWrapper(policyClient.findPolicy(name));
	}

	public PolicyConfigurationEdit startConfigurationEdit(final MusicPolicyConfiguration updatedConfig) {
		// The edit receives the live policy looked up by the configuration's name and a fresh
		// Platform view.
		return updatedConfig.startEdit(distributor, configProvider, policyClient.findPolicy(updatedConfig.getName()), getContext());
	}

	private MusicPolicyConfiguration createPolicyWrapper(MusicPolicy policy) {
		// The configuration comes from the provider by policy name, not from the policy object
		// itself.
		return null == policy ? NullMusicPolicyConfiguration.INSTANCE : configProvider.lookup(policy.getName());
	}

	@Override
	public WriteableMusicModel getMusicModel() {
		return storageSubsystem.getMusicModelFromSubsystem();
	}

	@Override
	public ActivityStream getActivityStream() {
		return activityStream;
	}

	public File getDefaultMusicLibraryLocation() {
		try {
			// Returns null on other operating systems, or when the lookup throws IOException, so
			// callers must handle null.
			if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC_OSX) {
				return OperatingSystemUtils.getMusicDirectory();
			}
		} catch (IOException e) {
			LOG.warn("Failed to lookup default music libray location in Windows", e);
		}
		return null;
	}

	public void shutdown() {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started shutdown()");
		}

		// The tracked scan is cancelled first; shutdownNow then interrupts whatever is still
		// running on both executors before the components are closed.
		cancelExistingPlatformExecutorTask();

		platformExecutor.shutdownNow();
		reEvalExecutor.shutdownNow();
		storageSubsystem.shutdown();
		activityStream.shutdown();
		untaggedMapper.shutdown();
	}

	private void cancelExistingPlatformExecutorTask() {
		if (existingPlatformExecutorTask != null && !existingPlatformExecutorTask.isDone()) {
			// cancel returns false when the task finished between the isDone check and this call;
			// only that case is logged.
			if (!existingPlatformExecutorTask.cancel(true)) {
				LOG.error("Failed to cancel change library task");
			}
		}
	}

	public StorageNotificationBus getStorageNotificationBus() {
		return storageSubsystem.getStorageNotificationBus();
	}

	public boolean isPlatformBusy() {
		// True if a scan task is pending, the notification bus has queued work, or the aggregate
		// monitor reports busy.
		return ((existingPlatformExecutorTask != null && !existingPlatformExecutorTask.isDone())
				|| storageSubsystem.getStorageNotificationBus().hasPendingWork()
				||
				getProgressMonitor().isBusy());
	}

	@Override
	public TagIndex getTagIndex() {
		return storageSubsystem.getTagIndex();
	}

	public Platform getContext() {
		// The anonymous Platform reads the outer fields at each call, so a Platform obtained
		// earlier sees a subsystem installed later.
		return new Platform() {

			@Override
			public TaggedModel getTaggedModel() {
				return storageSubsystem.getTaggedModel();
			}

			@Override
			public StorageSubsystem getStorageSubsystem() {
				return storageSubsystem;
			}

			@Override
			public Client getClient() {
				return ConfigurationClientImpl.this;
			}

			@Override
			public AlbumMapper getAlbumMapper() {
				// Each call builds a new delegate over the current model and registers the
				// distributor on it directly, without the listener chain that changeMusicLibrary
				// adds.
				final DelegateStorageMusicModel straightThroughMusicModel = new DelegateStorageMusicModel(
						storageSubsystem.getMusicModelFromSubsystem());
				straightThroughMusicModel.addMusicModelListener(distributor);
				return new PlatformAlbumMapperImpl(getTagIndex(),
						straightThroughMusicModel, getStorageSubsystem().getStorageNotificationBus());
			}

			@Override
			public void runMusicModelOp(Runnable runnable) {
				// The model is held in interruption while the previous re-evaluation is cancelled
				// and the new one is queued; the runnable itself runs later, outside this bracket.
				storageSubsystem.getMusicModelFromSubsystem().interruptBegin();
				try {
					if (existingReevalExecutorTask != null && !existingReevalExecutorTask.isDone()) {
						if (!existingReevalExecutorTask.cancel(true)) {
							LOG.error("Failed to cancel re-eval task");
						}
					}
					existingReevalExecutorTask = reEvalExecutor.submit(runnable);
				} finally {
					storageSubsystem.getMusicModelFromSubsystem().interruptEnd();
				}
			}

			@Override
			public StorageNodeMapper getStorageNodeMapper() {
				// getTagIndex and getMusicModel resolve to the outer class's methods, so they use
				// the current subsystem.
				return new PlatformStorageNodeMapperImpl(getTagIndex(), getMusicModel());
			}

			@Override
			public Version getVersion() {
				return currentVersionSupplier.get();
			}

			@Override
			public ResponseBroker getResponseBroker() {
				// The broker receives this Platform view itself.
				return new PlatformResponseBroker(policyClient, this);
			}

			@Override
			public WriteableLookupService<ReleaseDescription, AlbumInfo> getLookupService() {
				// lsb is read at call time, so replacements made by updateConfiguration or
				// clearAndRescan take effect at once.
				return lsb.getLookupService(is,
						BlissHttpClientConfigurations.fromPlatform(this),
						getWorkingFiles());
			}

		};
	}

	public MusicPolicyConfigurationProvider getConfigurationProvider() {
		return this.configProvider;
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		// A new aggregate is built on each call, so a caller holding an old one keeps the monitor
		// that was current when it was built.
		return new AggregateProgressMonitor(this.progressMonitor,
				storageSubsystem.getStorageNotificationBus().getProgressMonitor());
	}

	@Override
	public void start() {
		start(true);
	}

	/**
	 * The rescan flag goes straight to storageSubsystem.start; start() passes true, while
	 * clearAndRescan passes false because it runs rescan(true) right after.
	 */
	private void start(final boolean rescan) {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started start() of " + musicDirectoryToString());
		}
		try {
			// LISTENING is persisted before the scan starts; if saving fails the scan still
			// starts, and the stored state is left unchanged.
			configProvider.setPlatformState(PlatformState.LISTENING);
		} catch (IOException e) {
			LOG.error("Failed to save platform state. Will restart with last known state.", e);
		}

		interruptBegin();
		try {
			cancelExistingPlatformExecutorTask();

			// Throwables passed to onThrowable are written to the activity stream together with
			// their stack trace.
			existingPlatformExecutorTask = platformExecutor.submit(new CatchThrowableRunnable() {

				@Override
				public void doRun() {
					getActivityStream()
							.newActivity(
									ActivityBuilders.textActivity(
											SystemActivitySource.INSTANCE,
											"Began listening to file changes and scanning for new files in " + musicDirectoryToString()));

					String pmMsg = "Scanning for new and changed files in " + musicDirectoryToString();
					// The willWork/worked pair closes in finally, so the monitor's count balances
					// even when the scan throws or is interrupted.
					progressMonitor.willWork(1, pmMsg);
					try {
						storageSubsystem.start(rescan);
					} catch (InterruptedException e) {
						// An interruption, such as the one caused by cancel(true), ends the task
						// with a log line and no activity entry.
						LOG.info("Rescan interrupted");
					} finally {
						progressMonitor.worked(1, pmMsg);
					}
				}

				@Override
				protected void onThrowable(Throwable t) {
					logScanningThrowableToActivityStream(t);
				}
			});

			if (LOG.isInfoEnabled()) {
				LOG.info("Started scan of " + musicDirectoryToString());
			}
		} finally {
			interruptEnd();
		}
	}

	private void logScanningThrowableToActivityStream(Throwable t) {
		getActivityStream().newActivity(
				ActivityBuilders.textActivity(SystemActivitySource.INSTANCE,
						"Error when scanning " + musicDirectoryToString() + ": " + t.getMessage() + "\n" + Throwables.getStackTraceAsString(t)));
	}

	private String musicDirectoryToString() {
		return Joiner.on(", ").join(configProvider.getMusicDirectory());
	}

	@Override
	public void stop() {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started stop() of " + musicDirectoryToString());
		}
		try {
			// MANUAL is persisted, so getState afterwards reports MANUAL while filesystem events
			// are supported.
			configProvider.setPlatformState(PlatformState.MANUAL);
		} catch (IOException e) {
			LOG.error("Failed to save platform state. Will restart with last known state.", e);
		}
		interruptBegin();

		try {
			// The scan task is cancelled before the subsystem is stopped, both inside the
			// interruption bracket.
			cancelExistingPlatformExecutorTask();
			storageSubsystem.stop();
			getActivityStream().newActivity(
					ActivityBuilders.textActivity(
							ScanActivitySource.INSTANCE,
							"Cancelled scan of " + musicDirectoryToString()));
			if (LOG.isInfoEnabled()) {
				LOG.info("Cancelled scan of " + musicDirectoryToString());
			}
		}
		finally {
			interruptEnd();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Finished stop() of " + musicDirectoryToString());
		}
	}

	@Override
	public void rescan(final boolean reassessExisting) {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started rescan(" + reassessExisting + ") of " + musicDirectoryToString());
		}
		interruptBegin();

		try {
			String cancelMsg = "Cancelling existing scan";
			// The cancel step counts as one unit of work of its own, closed in finally even if
			// cancelling throws.
			progressMonitor.willWork(1, cancelMsg);
			try {
				cancelExistingPlatformExecutorTask();

				if (reassessExisting) {
					// Pending assessments are cancelled right away on the caller's thread, before
					// the new task is queued.
					storageSubsystem.getMusicModelFromSubsystem().cancelAssessments();
				}
			} finally {
				progressMonitor.worked(1, cancelMsg);
			}

			existingPlatformExecutorTask = platformExecutor.submit(new CatchThrowableRunnable() {

				@Override
				protected void doRun() {
					String msg = (reassessExisting ? "Started rescan of " + musicDirectoryToString()
							: ("Started rescan for new and changed files of " + musicDirectoryToString()));
					if (LOG.isInfoEnabled()) {
						LOG.info(msg);
					}
					getActivityStream().newActivity(ActivityBuilders.textActivity(ScanActivitySource.INSTANCE, msg));

					try {

						if (reassessExisting) {
							// With reassessExisting set, compliance and the tag index are cleared
							// on the executor thread, and only then does the rescan run.
							String clearMsg = "Clearing compliance before rescan";
							progressMonitor.willWork(1, clearMsg);
							try {
								getMusicModel().resetAllCompliancy();
								getTagIndex().clear();
							} finally {
								progressMonitor.worked(1, clearMsg);
							}
						}
						String rescanMsg = "Rescanning...";
						progressMonitor.willWork(1, rescanMsg);
						try {
							storageSubsystem.rescan();
						} finally {
							progressMonitor.worked(1, rescanMsg);
						}

						if (LOG.isInfoEnabled()) {
							LOG.info(reassessExisting ? "Completed rescan of " + musicDirectoryToString() : "Completed rescan for new and changed files of " + musicDirectoryToString());
						}
					} catch (InterruptedException e) {
						LOG.info("Rescan interrupted");
					}
				}

				@Override
				protected void onThrowable(Throwable t) {
					logScanningThrowableToActivityStream(t);
				}
			});
		} finally {
			interruptEnd();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Finished rescan(" + reassessExisting + ") of " + musicDirectoryToString());
		}
	}

	@Override
	public void rescan(final Iterable<? extends StorageNode> folders) {
		// The path list is copied at call time for messages, while the task later passes the
		// folders iterable itself to storageSubsystem.rescan.
		final String folderDescription = Joiner.on(",").join(ImmutableList.copyOf(Iterables.transform(folders, StorageNodeFunctions.ABSOLUTE_PATH)));
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started rescan of " + folderDescription);
		}
		// The new Future replaces the tracked one without cancelling it and without an
		// interruption bracket; on the single-thread executor an earlier task runs first.
		existingPlatformExecutorTask = platformExecutor.submit(new CatchThrowableRunnable() {
			@Override
			protected void doRun() {
				String msg = "Started rescan of " + folderDescription;
				if (LOG.isInfoEnabled()) {
					LOG.info(msg);
				}
				getActivityStream().newActivity(ActivityBuilders.textActivity(ScanActivitySource.INSTANCE, msg));

				try {
					String rescanMsg = "Rescanning...";
					progressMonitor.willWork(1, rescanMsg);
					try {
						storageSubsystem.rescan(folders);
					} finally {
						progressMonitor.worked(1, rescanMsg);
					}

					if (LOG.isInfoEnabled()) {
						LOG.info("Completed rescan of " + folderDescription);
					}
				} catch (InterruptedException e) {
					LOG.info("Rescan interrupted");
				}
			}

			@Override
			protected void onThrowable(Throwable t) {
				logScanningThrowableToActivityStream(t);
			}
		});
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Finished rescan of " + folderDescription);
		}
	}

	@Override
	public void clearAndRescan() {
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Started clearAndRescan() of " + musicDirectoryToString());
		}
		// Captured before stop(), because stop persists MANUAL and getState would report that from
		// then on.
		final PlatformState previousState = getState();

		stop();

		interruptBegin();
		ActivityStream oldAs = activityStream;
		UntaggedSuggestionMapper oldUntaggedMapper = untaggedMapper;
		// The fields switch to null instances before the old ones are shut down, so readers never
		// get a closed stream or mapper from them.
		this.activityStream = NullActivityStream.INSTANCE;
		this.untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
		try {
			oldAs.shutdown();
			oldUntaggedMapper.shutdown();
			cancelExistingPlatformExecutorTask();
		} finally {
			oldAs.interruptEnd();
			// Ends interruption on the old stream via the local, then on the null stream and the
			// current subsystem via the fields.
			interruptEnd();
		}

		StorageSubsystem oldSs = storageSubsystem;
		// A disabled subsystem is installed before the old one is shut down, so the field never
		// refers to a closed subsystem.
		this.storageSubsystem = StorageSubsystemFactory.createDisabledStorageSubsystem(this, new JaudioTaggerBasedFactory(), progressMonitor);
		oldSs.shutdown();

		lsb.shutdown();

		// Data files are deleted only after the subsystem and the broker are shut down.
		clearDataFiles(getContext().getVersion());

		// Cached audio file data is dropped before the model is rebuilt from the stored library
		// locations.
		AudioFileCache.invalidateAll();
		lsb = initLookupServiceBroker();
		try {
			// Rebuilds from the persisted directories; on failure the cause is logged but not
			// attached to the IllegalStateException.
			this.init(this.getMusicLibraries());
		} catch (MusicModelInitialisationException e) {
			String msg = "Failed to re-initialise music model to " + getMusicLibraries();
			LOG.error(msg, e);
			throw new IllegalStateException(msg);
		}

		// Listening resumes only if it was active before; the start task gets up to 10 seconds,
		// and an interrupt, failure or timeout is only logged before continuing.
		if (previousState.equals(PlatformState.LISTENING)) {
			start(false);
			try {
				existingPlatformExecutorTask.get(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				LOG.warn("Interrupted while waiting for start task to complete");
			}
			catch (ExecutionException e) {
				LOG.error("Start task failed", e);
			}
			catch (TimeoutException e) {
				LOG.warn("Timed out while waiting for start task to complete", e);
			}
		}

		// rescan(true) cancels the start task if it is still running after the wait, then clears
		// compliance and rescans everything.
		rescan(true);
		if (LOG.isInfoEnabled()) {
			LOG.info(this.getClass().getSimpleName() + ": Finished clearAndRescan() of " + musicDirectoryToString());
		}
	}

	public void clearDataFiles(Version version) {
		clearDataFiles(getWorkingFiles());
	}

	@Override
	public WorkingFiles getCurrentWorkingFiles(Version version) {
		return getWorkingFiles();
	}

	public static void clearDataFiles(WorkingFiles workingFiles) {
		// All six stores sit in one try, so the first IOException skips every deletion after it;
		// for example, a failure on the tag index leaves the music model and the later files in
		// place.
		try {
			MapDbUtils.deleteMapDbFiles(workingFiles.activityStreamFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.tagIndexFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.musicModelFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.untaggedSuggestionsFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.fileInfoFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.lookupServiceFile());
		} catch (IOException e) {
			LOG.error("Failed to delete a database file", e);
		}
	}

	@Override
	public PlatformState getState() {
		// With filesystem events supported and no stored state, the result follows isStarted,
		// LISTENING or MANUAL; a stored state is returned as is; without filesystem events the
		// result is always MANUAL.
		return storageSubsystem.supportsFilesystemEvents() ? (configProvider.getPlatformState() == null ? (storageSubsystem.isStarted() ? PlatformState.LISTENING : PlatformState.MANUAL)
				: configProvider.getPlatformState()) : PlatformState.MANUAL;
	}

	@Override
	public boolean supportsFilesystemEvents() {
		return storageSubsystem.supportsFilesystemEvents();
	}

	@Override
	public UntaggedSuggestionMapper getUntaggedSuggestionMapper() {
		return untaggedMapper;
	}

	@Override
	public UntaggedRecognitionStrategy getUntaggedRecognitionStrategy() {
		return this.untaggedRecognitionStrategy;
	}

	public boolean isEnabled(MusicPolicyConfiguration updatedConfig) {
		return updatedConfig.isEnabled(this.distributor);
	}

	@Override
	public Iterable<ComplianceAssessmentIdentification> getComplianceAssessmentTypes() {
		// Lazy: the active filter is applied when the result is iterated, so it reflects the
		// distributor at that moment, and types shared by several policies appear once per policy.
		Iterable<ComplianceAssessmentIdentification> caps = Iterables.concat(Iterables.transform(
				Iterables.filter((Iterable<MusicPolicy<?>>) (Iterable<?>) policyClient.getPolicies(), MusicPolicyPredicates.isActive(distributor)),
				new Function<MusicPolicy, Iterable<ComplianceAssessmentIdentification>>() {
					@Override
					public Iterable<ComplianceAssessmentIdentification> apply(MusicPolicy from) {
						return from.getAppliedComplianceAssessmentTypes();
					}
				}));
		return caps;
	}

	@Override
	public void updateConfiguration(MusicPolicy policy, MusicPolicyConfiguration config) {
		// The policy client's update result is handed to the broker, which returns the broker to
		// use from now on.
		this.lsb = lsb.configUpdated(policy.getName(), policyClient.updateConfiguration(policy, config));
	}

	public Iterable<MusicPolicy<?>> getPolicies() {
		// Unchecked cast of the policy client's policies to wildcard-typed policies.
		return (Iterable<MusicPolicy<?>>) (Iterable) policyClient.getPolicies();
	}

	public StorageClient getStorageClient() {
		// Each call wraps the subsystem current at that moment, so a later replacement is not seen
		// by an earlier wrapper.
		return new StorageClientImpl(storageSubsystem);
	}
}
