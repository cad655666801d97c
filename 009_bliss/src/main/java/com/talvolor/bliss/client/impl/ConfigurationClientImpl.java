/*
 * Builds and runs the music library platform behind the Client interface: it holds the storage
 * subsystem, activity stream and untagged-suggestion components for the configured library
 * directories, and serves policy configurations from the policy client and configuration provider.
 * setMusicLibraries validates and saves directories, then init and changeMusicLibrary swap in a
 * new activity stream and storage subsystem and attach a chain of listeners that feeds the
 * distributor. start, stop, rescan and clearAndRescan drive scanning through a single-thread
 * platform executor, each wrapping its work in interruptBegin and interruptEnd. The
 * storageSubsystem, activityStream and untaggedMapper fields are replaced during these operations,
 * and the Platform from getContext reads them on every call.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.music.conceptual.DelegateStorageMusicModel;
import com.talvolor.bliss.music.conceptual.DisallowAlbumsWithNonExistentStorageNodesMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.BufferedMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ExclusiveAlbumMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.PlatformAlbumMapperImpl;
import com.talvolor.bliss.music.conceptual.model.ThreadedMusicModelListener;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.MusicPolicyPredicates;
import com.talvolor.bliss.music.policy.NullMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy2.MusicPolicyClientInternal;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.model.StorageNodeMapper;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.tag.AudioFileCache;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.util2.OperatingSystemUtils;
import com.talvolor.bliss.platform2.AggregateProgressMonitor;
import com.talvolor.bliss.platform2.MultipleRootDirectoryFileSystemObserverProvider;
import com.talvolor.bliss.platform2.MutableInMemoryProgressMonitor;
import com.talvolor.bliss.platform2.StorageSubsystemFactory;
import com.talvolor.bliss.platform2.WorkingFileBuilders;
import com.talvolor.bliss.untagged.NullUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;
import com.talvolor.bliss.untagged2.UntaggedRecognitionStrategyFactory;
import com.talvolor.mapdb.MapDbUtils;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.ThreadFactories;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class ConfigurationClientImpl implements Client {
	private static final Logger LOG = Logger.getLogger(ConfigurationClientImpl.class);
	private final MusicPolicyDistributor distributor;
	private final MusicPolicyClientInternal policyClient;
	private final MusicPolicyConfigurationProvider configProvider;
	/**
	 * Each executor runs one task at a time: platformExecutor takes the start and rescan tasks,
	 * reEvalExecutor takes the Runnables passed to runMusicModelOp; shutdown() stops both with
	 * shutdownNow.
	 */
	private final ExecutorService platformExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormatSuffixWithDate("platformExecutor"));
	private final ExecutorService reEvalExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormatSuffixWithDate("reevalExecutor"));

	/**
	 * Replaced with a fresh instance by each changeMusicLibrary; isPlatformBusy reads whichever
	 * instance is current, and getProgressMonitor combines it with the storage bus monitor.
	 */
	private WriteableProgressMonitor progressMonitor = new MutableInMemoryProgressMonitor();

	private StorageSubsystem storageSubsystem;
	private ActivityStream activityStream;
	private final FileSystemObserverFactory fileSystemObserverFactory;
	/**
	 * Future of the latest start or rescan task; code that submits a new task first tries to
	 * cancel this one, and clearAndRescan waits on it.
	 */
	private Future<?> existingPlatformExecutorTask;
	private Future<?> existingReevalExecutorTask;
	private UntaggedRecognitionStrategyFactory untaggedRecognitionStrategyFactory;
	private UntaggedSuggestionMapper untaggedMapper;
	private UntaggedRecognitionStrategy untaggedRecognitionStrategy;

	/**
	 * Read on every call, so working-file locations and the Platform version follow whatever
	 * version the supplier currently reports.
	 */
	private final Supplier<Version> currentVersionSupplier;

	public ConfigurationClientImpl(final MusicPolicyDistributor distributor, final MusicPolicyConfigurationProvider musicPolicyConfigurationProvider, final MusicPolicyClientInternal policyClient, final UntaggedRecognitionStrategyFactory untaggedRecognitionStrategyFactory, final Supplier<Version> currentVersionSupplier, final FileSystemObserverFactory fileSystemObserverFactory) {
		this.distributor = distributor;
		this.currentVersionSupplier = currentVersionSupplier;
		this.policyClient = policyClient;
		configProvider = musicPolicyConfigurationProvider;
		this.fileSystemObserverFactory = fileSystemObserverFactory;
		// A disabled subsystem and null stream and mapper let the getters work before any library
		// is set; untaggedRecognitionStrategy stays null until changeMusicLibrary runs.
		storageSubsystem = StorageSubsystemFactory.createDisabledStorageSubsystem(this, new JaudioTaggerBasedFactory(), progressMonitor);
		activityStream = ActivityStreams.nullInstance();
		this.untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
		this.untaggedRecognitionStrategyFactory = untaggedRecognitionStrategyFactory;
	}

	@Override
	public Iterable<MusicPolicyConfiguration> getPolicyConfigurations() {
		// The transform is lazy, so every iteration asks policyClient for the policies again and
		// maps each one through createPolicyWrapper, turning a null policy into
		// NullMusicPolicyConfiguration.
		return Iterables.transform(policyClient.getPolicies(),new Function<MusicPolicy, MusicPolicyConfiguration>() {
			public MusicPolicyConfiguration apply(MusicPolicy from) {
				return createPolicyWrapper(from);
			}});
	}


	@Override
	public Iterable<String> getMusicLibraries() {
		return configProvider.getMusicDirectory();
	}


	@Override
	public void setMusicLibraries(final Iterable<String> libraryLocations) throws MusicModelInitialisationException{
		// Every location is checked before anything is saved, so one bad entry throws
		// IllegalArgumentException and leaves the stored directories unchanged; an empty iterable
		// passes every check.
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

		// An IOException while saving becomes a RuntimeException, and init is then skipped, so the
		// running platform keeps its old library.
		try {
			configProvider.updateMusicDirectory(libraryLocations);
		} catch (IOException e) {
			throw new RuntimeException("Failed to update music directory '" + libraryLocations + "'", e);
		}

		init(libraryLocations);
	}


	/**
	 * Rebuilds the platform for the given locations without saving them; clearAndRescan uses it to
	 * reload the stored directories.
	 */
	public void init(final Iterable<String> libraryLocations) throws MusicModelInitialisationException{
		Iterable<File> newLibDirsForValidation = Iterables.transform(libraryLocations, FileFunctions.FOR_STRING);
		changeMusicLibrary(newLibDirsForValidation);
	}


	@Override
	public WorkingFiles getWorkingFiles() {
		// Working files are derived from configProvider's directories rather than from any
		// argument, which is why setMusicLibraries updates the provider before calling init.
		return getCurrentWorkingFiles(currentVersionSupplier.get(), ImmutableSet.copyOf(Iterables.transform(configProvider.getMusicDirectory(), FileFunctions.FOR_STRING)));
	}



	private void changeMusicLibrary(final Iterable<File> libs) throws MusicModelInitialisationException {
		if (LOG.isInfoEnabled()) LOG.info(getClass().getSimpleName() + ": Started changeMusicLibrary(Iterable<File>) of " + musicDirectoryToString());
		// Captured before any field changes; the new activity stream and the new library root are
		// both built from these working files.
		WorkingFiles currentWorkingFiles = getWorkingFiles();


		progressMonitor = new MutableInMemoryProgressMonitor();

		// The field is set to the null mapper before create runs, so if create throws, the field
		// does not keep pointing at the mapper just shut down.
		untaggedMapper.shutdown();
		untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
		final Tuple<UntaggedSuggestionMapper, UntaggedRecognitionStrategy> tuple = untaggedRecognitionStrategyFactory.create(this,progressMonitor);
		this.untaggedMapper = tuple.a;
		this.untaggedRecognitionStrategy = tuple.b;


		// Brackets the swap on the current stream and subsystem; the old music model is kept so
		// its interruptEnd can run in the finally block even after storageSubsystem has been
		// replaced.
		interruptBegin();

		WriteableMusicModel oldMusicModel = storageSubsystem.getMusicModelFromSubsystem();

		try{
			// interruptEnd on the old stream matches the interruptBegin above, because the later
			// interruptEnd() call acts on whatever stream the field then holds.
			activityStream.shutdown();
			activityStream.interruptEnd();

			this.activityStream = ActivityStreams.forLibrary(currentWorkingFiles);

			try{
				// setLibraryRoot returns the subsystem that replaces the field; its observer
				// provider gets the new activity stream, an empty file list and the library roots
				// in libs.
				storageSubsystem =storageSubsystem.setLibraryRoot(currentWorkingFiles, new MultipleRootDirectoryFileSystemObserverProvider(
						getActivityStream(), fileSystemObserverFactory, new JaudioTaggerBasedFactory(), ImmutableList.<File>of(),libs));
			} catch (MusicModelInitialisationException e) {
				// On failure the new stream and mapper are shut down and reset to null instances
				// before the exception is rethrown, and storageSubsystem keeps its previous value.
				activityStream.shutdown();
				untaggedMapper.shutdown();
				activityStream = NullActivityStream.INSTANCE;
				untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
				throw e;
			}

		}finally{
			// Runs whether the swap succeeded or failed, ending the interrupt begun on the old
			// model.
			oldMusicModel.interruptEnd();
		}
		// A second bracket, this time on the new stream and subsystem, covers listener
		// registration and is closed by interruptEnd in the finally block.
		interruptBegin();

		try{
			WriteableMusicModel newMm = storageSubsystem.getMusicModelFromSubsystem();
			// Events reach the distributor through nested wrappers, from
			// DisallowAlbumsWithNonExistentStorageNodesMusicModelListener outermost, through the
			// buffered and exclusive-album listeners, to ThreadedMusicModelListener innermost.
			newMm.addMusicModelListener(new DisallowAlbumsWithNonExistentStorageNodesMusicModelListener(
					new BufferedMusicModelListener(
							new ExclusiveAlbumMusicModelListener(new ThreadedMusicModelListener(distributor), newMm,activityStream,storageSubsystem.getTaggedModel())
					)));


			// A pending start or rescan task for the previous library is cancelled with
			// interruption; unlike cancelExistingPlatformExecutorTask, a failed cancel here is not
			// logged.
			if (existingPlatformExecutorTask != null && (!existingPlatformExecutorTask.isDone())) {
				existingPlatformExecutorTask.cancel(true);
			}
			LOG.info("Finished changing music library to " + Joiner.on(",").join(libs));
		}finally{
			interruptEnd();
		}
	}


	/**
	 * Both helpers act on whatever the fields hold at call time, so a begin and end pair that
	 * spans a field swap reaches different objects.
	 */
	private void interruptEnd() {
		activityStream.interruptEnd();
		storageSubsystem.interruptEnd();
	}

	private void interruptBegin() {
		activityStream.interruptBegin();
		storageSubsystem.interruptBegin();
	}

	@Override
	public WorkingFiles getCurrentWorkingFiles(Version currentVersion) {
		return getCurrentWorkingFiles(currentVersion, ImmutableSet.copyOf(Iterables.transform(configProvider.getMusicDirectory(), FileFunctions.FOR_STRING)));
	}

	/**
	 * Working files are keyed by version plus an id derived only from the folder set, so the same
	 * folders under the same version map to the same files.
	 */
	public WorkingFiles getCurrentWorkingFiles(Version currentVersion, Set<File> currentFolders) {
		String currentId = generateNewDbId(currentFolders);
		return WorkingFileBuilders.forVersion(currentVersion, currentId).build();
	}


	@Override
	public MusicPolicyConfiguration findPolicyConfigurations(final MusicPolicyName name) {
		return createPolicyWrapper(policyClient.findPolicy(name));
	}



	@Override
	public PolicyConfigurationEdit startConfigurationEdit(MusicPolicyConfiguration updatedConfig) {
		// The edit receives the live policy looked up by the configuration's name and a fresh
		// Platform view of this client.
		return updatedConfig.startEdit(distributor, configProvider, policyClient.findPolicy(updatedConfig.getName()),
				getContext());
	}



	private MusicPolicyConfiguration createPolicyWrapper(final MusicPolicy policy) {
		// A missing policy yields the null configuration instead of null; otherwise the provider's
		// configuration is looked up under the policy's name.
		return (policy == null) ? NullMusicPolicyConfiguration.INSTANCE : configProvider.lookup(policy.getName());
	}



	@Override
	public WriteableMusicModel getMusicModel() {
		return storageSubsystem.getMusicModelFromSubsystem();
	}


	@Override
	public ActivityStream getActivityStream() {
		return activityStream;
	}


	@Override
	public File getDefaultMusicLibraryLocation() {
		try{
			// Only Windows and macOS get a default location; other systems get null, and an
			// IOException during lookup is logged and also yields null.
			return (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC_OSX) ? OperatingSystemUtils.getMusicDirectory() :  null;
		}
		catch(IOException e){
			LOG.warn("Failed to lookup default music libray location in Windows" , e);
			return null;
		}
	}

	@Override
	public void shutdown() {
		if (LOG.isInfoEnabled()) LOG.info(getClass().getSimpleName() + ": Started shutdown()");
		// The pending task is cancelled before the executors stop; shutdownNow then interrupts any
		// running task and drops queued ones, and the subsystem, stream and mapper shut down
		// afterwards.
		cancelExistingPlatformExecutorTask();
		platformExecutor.shutdownNow();
		reEvalExecutor.shutdownNow();
		storageSubsystem.shutdown();
		activityStream.shutdown();
		untaggedMapper.shutdown();
	}




	private void cancelExistingPlatformExecutorTask(){
		// The error is logged only when a task that is still running refuses cancellation; a null
		// or finished task is ignored.
		if ((existingPlatformExecutorTask != null) && (!existingPlatformExecutorTask.isDone())
				&& (!existingPlatformExecutorTask.cancel(true))) {
			LOG.error("Failed to cancel change library task");
		}
	}



	@Override
	public StorageNotificationBus getStorageNotificationBus() {
		return storageSubsystem.getStorageNotificationBus();
	}


	@Override
	public boolean isPlatformBusy() {
		return progressMonitor.isBusy();
	}


	@Override
	public TagIndex getTagIndex() {

		return storageSubsystem.getTagIndex();
	}




	@Override
	public Platform getContext() {

		// A new anonymous Platform is built per call, but it reads the client's fields on each
		// method call, so a held Platform follows later library changes.
		return new Platform() {

			@Override
			public TaggedModel getTaggedModel() {
				return storageSubsystem.getTaggedModel();
			}
			@Override
			public InformationSource getExternalInformationSource() {

				throw new UnsupportedOperationException();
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
				// Each call wraps the current music model in a new DelegateStorageMusicModel and
				// registers the distributor on it directly, bypassing the listener chain built in
				// changeMusicLibrary.
				DelegateStorageMusicModel straightThroughMusicModel = new DelegateStorageMusicModel(ConfigurationClientImpl.this.storageSubsystem.getMusicModelFromSubsystem());
			    straightThroughMusicModel.addMusicModelListener(distributor);
				return new PlatformAlbumMapperImpl(getTagIndex(), straightThroughMusicModel,
						getStorageSubsystem().getStorageNotificationBus());
			}



			@Override
			public void runMusicModelOp(final Runnable runnable) {

				// The previous re-evaluation task is cancelled and the new one queued inside a
				// music model interrupt; the method returns at once and the runnable runs later on
				// reEvalExecutor.
				storageSubsystem.getMusicModelFromSubsystem().interruptBegin();

				try {
					if ((existingReevalExecutorTask != null) && (!existingReevalExecutorTask.isDone())
							&& (!existingReevalExecutorTask.cancel(true))) {
						LOG.error("Failed to cancel re-eval task");
					}

					existingReevalExecutorTask = reEvalExecutor.submit(runnable);

				} finally {
					storageSubsystem.getMusicModelFromSubsystem().interruptEnd();
				}
			}



			@Override
			public StorageNodeMapper getStorageNodeMapper() {
				return new PlatformStorageNodeMapperImpl(getTagIndex());
			}

			@Override
			public Version getVersion() {
				return currentVersionSupplier.get();
			}

			@Override
			public ResponseBroker getResponseBroker() {
				return new PlatformResponseBroker(policyClient);
			}

		};


	}

	@Override
	public MusicPolicyConfigurationProvider getConfigurationProvider() {
		return configProvider;
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		// A new aggregate is built per call, combining this client's monitor with the storage bus
		// monitor current at that moment.
		return new AggregateProgressMonitor(progressMonitor, storageSubsystem.getStorageNotificationBus()
				.getProgressMonitor());
	}

	@Override
	public void start() {
		// Public start always rescans; clearAndRescan calls start(false) because it runs its own
		// rescan afterwards.
		start(true);
	}


	private void start(final boolean rescan) {
		if (LOG.isInfoEnabled()) LOG.info(getClass().getSimpleName() + ": Started start() of "
				+ musicDirectoryToString());

		try {
			// The LISTENING state is saved before scanning starts; a save failure is only logged
			// and the scan still starts.
			configProvider.setPlatformState(PlatformState.LISTENING);
		} catch (IOException e) {
			LOG.error("Failed to save platform state. Will restart with last known state.", e);
		}

		interruptBegin();

		try {
			cancelExistingPlatformExecutorTask();

			// The task posts an activity, then starts the subsystem, so the Future completes only
			// when storageSubsystem.start returns.
			existingPlatformExecutorTask = platformExecutor.submit(new CatchThrowableRunnable() {
				public void doRun() {
					getActivityStream().newActivity(
							ActivityBuilders.textActivity("Began listening to file changes and scanning for new files in "
									+ musicDirectoryToString()));
					storageSubsystem.start(rescan);
				}
			});


			if (LOG.isInfoEnabled()) LOG.info("Started scan of " + musicDirectoryToString());
		} finally {
			interruptEnd();
		}
	}


	private String musicDirectoryToString() {
		return Joiner.on(", ").join(configProvider.getMusicDirectory());
	}

	@Override
	public void stop() {
		if (LOG.isInfoEnabled()){ LOG.info(getClass().getSimpleName() + ": Started stop() of "
				+ musicDirectoryToString());
	}

		try {
			// MANUAL is saved first, and a save failure is only logged, so stopping still
			// proceeds.
			configProvider.setPlatformState(PlatformState.MANUAL);
		} catch (IOException e) {
			LOG.error("Failed to save platform state. Will restart with last known state.", e);
		}

		interruptBegin();

		try {
			cancelExistingPlatformExecutorTask();
			// Unlike start, stopping the subsystem runs on the calling thread inside the interrupt
			// bracket.
			storageSubsystem.stop();
			getActivityStream().newActivity(ActivityBuilders.textActivity("Cancelled scan of " + musicDirectoryToString()));
			if (LOG.isInfoEnabled()){
				LOG.info("Cancelled scan of " + musicDirectoryToString());
			}
		} finally {
			interruptEnd();
		}
	}


	@Override
	public void rescan() {
		if (LOG.isInfoEnabled()) LOG.info(getClass().getSimpleName()
				+ ": Started rescan() of " + musicDirectoryToString());

		interruptBegin();
		try {
			cancelExistingPlatformExecutorTask();
			// Assessments are cancelled on the calling thread before the task is queued; the task
			// then resets compliance, clears the tag index and rescans, in that order, so the
			// rescan refills an empty index.
			storageSubsystem.getMusicModelFromSubsystem().cancelAssessments();

			existingPlatformExecutorTask = platformExecutor
					.submit(new CatchThrowableRunnable() {
						@Override
						protected void doRun() throws Throwable {
							String msg = "Started rescan of "
									+ musicDirectoryToString();
							if (LOG.isInfoEnabled())
								LOG.info(msg);
							getActivityStream().newActivity(
									ActivityBuilders.textActivity(msg));
							getMusicModel().resetAllCompliancy();

							getTagIndex().clear();

							storageSubsystem.rescan();
						}
					});
		} finally {
			interruptEnd();
		}

	}

	@Override
	public void clearAndRescan() {
		if (LOG.isInfoEnabled()) LOG.info(getClass().getSimpleName()
				+ ": Started clearAndRescan() of " + musicDirectoryToString());

		// Read before stop(), because stop saves MANUAL and getState would then report MANUAL
		// whenever the subsystem supports file system events.
		PlatformState previousState = getState();
		stop();

		interruptBegin();

		// The fields switch to null instances first and the old stream and mapper are shut down
		// afterwards, so the fields never hold a shut-down instance.
		final ActivityStream oldAs = activityStream;
		final UntaggedSuggestionMapper oldUntaggedMapper = untaggedMapper;
		activityStream = NullActivityStream.INSTANCE;
		untaggedMapper = NullUntaggedSuggestionMapper.INSTANCE;
		try {
			oldAs.shutdown();
			oldUntaggedMapper.shutdown();
			cancelExistingPlatformExecutorTask();
		} finally {
			interruptEnd();
		}

		final StorageSubsystem oldSs = storageSubsystem;

		// A disabled subsystem takes over before the old one shuts down; only then are the current
		// version's data files deleted and the audio file cache invalidated, so init rebuilds from
		// empty stores.
		storageSubsystem = StorageSubsystemFactory.createDisabledStorageSubsystem(this, new JaudioTaggerBasedFactory(), progressMonitor);

		oldSs.shutdown();

		clearDataFiles(getContext().getVersion());
		AudioFileCache.invalidateAll();

		try {
			// The stored directories are reloaded; a failure is logged with its cause and rethrown
			// as IllegalStateException carrying only the message.
			init(getMusicLibraries());
		} catch (MusicModelInitialisationException e) {
			final String msg = "Failed to re-initialise music model to "
					+ getMusicLibraries();
			LOG.error(msg, e);
			throw new IllegalStateException(msg);
		}

		// Listening is restored without a rescan only if it was active before, waiting at most 10
		// seconds; interruption, failure and timeout are logged, not thrown, and rescan() then
		// runs in every case.
		if (previousState.equals(PlatformState.LISTENING)) {
			start(false);
			try {
				existingPlatformExecutorTask.get(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOG.warn("Interrupted while waiting for start task to complete");
			} catch (ExecutionException e) {
				LOG.error("Start task failed", e);
			} catch (TimeoutException e) {
				LOG.warn("Timed out while waiting for start task to complete",
						e);
			}
		}
		rescan();

	}


	private String generateNewDbId(Set<File> folderLibs) {
		// The sorted paths are joined with "|" and the string's hashCode is written in decimal, so
		// the set's iteration order does not matter: {/b, /a} gives the hash of "/a|/b". The
		// result can be negative, and different folder sets can share a hash.
		return new StringBuilder().append(
				Joiner.on("|").join(Ordering.natural().sortedCopy(Iterables.transform(folderLibs, FileFunctions.PATH)))
				.hashCode()).toString();
	}


	@Override
	public void clearDataFiles(Version version){
		clearDataFiles(getCurrentWorkingFiles(version));
	}


	/**
	 * Five stores are deleted in turn; the first IOException stops the remaining deletions and is
	 * only logged.
	 */
	public static void clearDataFiles(WorkingFiles workingFiles){
		try {
			MapDbUtils.deleteMapDbFiles(workingFiles.activityStreamFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.tagIndexFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.musicModelFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.untaggedSuggestionsFile());
			MapDbUtils.deleteMapDbFiles(workingFiles.fileInfoFile());
		} catch (IOException e) {
			LOG.error("Failed to delete a database file", e);
		}
	}



	@Override
	public PlatformState getState() {

		// Without file system event support the state is always MANUAL; otherwise the saved state
		// wins, and if none is saved, LISTENING is reported when the subsystem is started and
		// MANUAL when it is not.
		return storageSubsystem.supportsFilesystemEvents() ? (configProvider.getPlatformState() == null) ? (storageSubsystem
				.isStarted() ? PlatformState.LISTENING : PlatformState.MANUAL) : configProvider.getPlatformState()
				: PlatformState.MANUAL;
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
		// Null until changeMusicLibrary has run once.
		return untaggedRecognitionStrategy;
	}


	@Override
	public boolean isEnabled(final MusicPolicyConfiguration updatedConfig) {
		return updatedConfig.isEnabled(distributor);
	}


	@Override
	public Iterable<ComplianceAssessmentIdentification> getComplianceAssessmentTypes() {



		// Lazily concatenates the applied assessment types of the policies the distributor treats
		// as active; duplicates across policies are kept.
		return Iterables.concat(Iterables.transform(
				Iterables.filter(this.policyClient.getPolicies(),MusicPolicyPredicates.isActive(distributor))
				,new Function<MusicPolicy, Iterable<ComplianceAssessmentIdentification>>(){

					@Override
					public Iterable<ComplianceAssessmentIdentification> apply(MusicPolicy from) {
						return from.getAppliedComplianceAssessmentTypes();
					}}));


	}


}
