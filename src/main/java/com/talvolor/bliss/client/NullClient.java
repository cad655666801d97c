package com.talvolor.bliss.client;

import com.talvolor.bliss.client.platform.NullPolicyConfigurationEdit;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.NullMusicModel;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy2.NullMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.NullMusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.tagged.mapper.model.EmptyTagStore;
import com.talvolor.bliss.platform.UnsupportedPlatform;
import com.talvolor.bliss.platform.UnsupportedWorkingFiles;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.NullUntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.NullUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;
import com.google.common.collect.ImmutableList;

import java.io.File;

/**
 * The Class NullClient is null object for the {@link Client} interface.
 */
public class NullClient implements Client {

	/** The instance. */
	public static final Client INSTANCE = new NullClient();

	/**
	 * Instantiates a new null client.
	 */
	private NullClient() {
	}

	/*
	 * @see com.talvolor.bliss.client.Client#
	 * getPolicyConfigurations()
	 */
	@Override
	public Iterable<MusicPolicyConfiguration> getPolicyConfigurations() {
		// An empty immutable list, so iterating it yields nothing.
		return ImmutableList.of();
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#findPolicyConfigurations
	 * (com.talvolor.bliss.music.policy.MusicPolicyName)
	 */
	@Override
	public MusicPolicyConfiguration findPolicyConfigurations(
			MusicPolicyName policyName) {
		// The same shared configuration is returned for every name, and the name is never read, so
		// a null name is accepted too.
		return NullMusicPolicyConfiguration.INSTANCE;
	}

	/*
	 * @see com.talvolor.bliss.client.Client#getMusicLibraries()
	 */
	@Override
	public Iterable<String> getMusicLibraries() {
		// No libraries are configured, so this is an empty immutable list.
		return ImmutableList.of();
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#setMusicLibraries(java
	 * .lang.Iterable)
	 */
	@Override
	public void setMusicLibraries(Iterable<String> libraryLocation) throws MusicModelInitialisationException {
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getDefaultMusicLibraryLocation
	 * ()
	 */
	@Override
	public File getDefaultMusicLibraryLocation() {
		return null;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getMusicModel()
	 */
	@Override
	public WriteableMusicModel getMusicModel() {
		// Each call builds a fresh model object, so two calls never return the same instance.
		return new NullMusicModel();
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getStorageNotificationBus
	 * ()
	 */
	@Override
	public StorageNotificationBus getStorageNotificationBus() {
		// A shared bus instance, the same object on every call.
		return NullStorageNotificationBus.INSTANCE;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#isPlatformBusy()
	 */
	@Override
	public boolean isPlatformBusy() {
		// This client never reports itself busy.
		return false;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getProgressMonitor()
	 */
	@Override
	public ProgressMonitor getProgressMonitor() {
		// A shared monitor instance, the same object on every call.
		return NullProgressMonitor.INSTANCE;
	}

	/*
	 * @see com.talvolor.bliss.client.Client#getTagIndex()
	 */
	@Override
	public TagIndex getTagIndex() {
		// The tag index is an empty shared store.
		return EmptyTagStore.INSTANCE;
	}

	/*
	 * @see com.talvolor.bliss.client.Client#getContext()
	 */
	@Override
	public Platform getContext() {
		// A new UnsupportedPlatform is created on every call rather than shared.
		return new UnsupportedPlatform();
	}

	/*
	 * @see com.talvolor.bliss.client.Client#
	 * getConfigurationProvider()
	 */
	@Override
	public MusicPolicyConfigurationProvider getConfigurationProvider() {
		// A shared provider instance, the same object on every call.
		return NullMusicPolicyConfigurationProvider.INSTANCE;
	}

	/*
	 * @see com.talvolor.bliss.client.Client#
	 * getActivityStream()
	 */
	@Override
	public ActivityStream getActivityStream() {
		// A shared activity stream, the same object on every call.
		return NullActivityStream.INSTANCE;
	}

	/*
	 * @see com.talvolor.bliss.client.Client#clearAndRescan
	 * ()
	 */
	@Override
	public void clearAndRescan() {
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#rescan(boolean)
	 */
	@Override
	public void rescan(boolean reassessExisting) {
	}

	/*
	 * @see com.talvolor.bliss.client.Client#start()
	 */
	@Override
	public void start() {
	}

	/*
	 * @see com.talvolor.bliss.client.Client#stop()
	 */
	@Override
	public void stop() {
	}

	/*
	 * @see com.talvolor.bliss.client.Client#getState
	 * ()
	 */
	@Override
	public PlatformState getState() {
		// MANUAL is reported regardless of whether start or stop was called, since both do
		// nothing.
		return PlatformState.MANUAL;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#supportsFilesystemEvents
	 * ()
	 */
	@Override
	public boolean supportsFilesystemEvents() {
		// Always false here.
		return false;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getUntaggedRecognitionStrategy
	 * ()
	 */
	@Override
	public UntaggedRecognitionStrategy getUntaggedRecognitionStrategy() {
		// A shared strategy instance, the same object on every call.
		return NullUntaggedRecognitionStrategy.INSTANCE;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getUntaggedSuggestionMapper
	 * ()
	 */
	@Override
	public UntaggedSuggestionMapper getUntaggedSuggestionMapper() {
		// A shared mapper instance, the same object on every call.
		return NullUntaggedSuggestionMapper.INSTANCE;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#startConfigurationEdit
	 * (com.talvolor.bliss.client.MusicPolicyConfiguration
	 * )
	 */
	@Override
	public PolicyConfigurationEdit startConfigurationEdit(
			MusicPolicyConfiguration updatedConfig) {
		// The requested configuration is ignored, and every call gets the same shared edit.
		return NullPolicyConfigurationEdit.INSTANCE;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#isEnabled(com.talvolor
	 * .bliss.client.MusicPolicyConfiguration)
	 */
	@Override
	public boolean isEnabled(MusicPolicyConfiguration updatedConfig) {
		// Every configuration, including null, is reported as disabled.
		return false;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getWorkingFiles()
	 */
	@Override
	public WorkingFiles getWorkingFiles() {
		// The same unsupported working files object is returned here and by
		// getCurrentWorkingFiles.
		return UnsupportedWorkingFiles.INSTANCE;
	}
	
	@Override
	public WorkingFiles getCurrentWorkingFiles(Version version) {
		// The version argument is ignored.
		return UnsupportedWorkingFiles.INSTANCE;
	}

	/*
	 * @see
	 * com.talvolor.bliss.client.Client#getComplianceAssessmentTypes()
	 */
	@Override
	public Iterable<ComplianceAssessmentIdentification> getComplianceAssessmentTypes() {
		// No assessment types are reported, so this is an empty immutable list.
		return ImmutableList.of();
	}

	/**
	 * The policy and configuration are ignored, and nothing is stored.
	 */
	@Override
	public void updateConfiguration(MusicPolicy id,
			MusicPolicyConfiguration config) {
		// NOP
	}

	@Override
	public void shutdown() {
		// NOP
	}

	/**
	 * Neither init nor setMusicLibraries ever throws, despite the declared exception.
	 */
	@Override
	public void init(Iterable<String> libs) throws MusicModelInitialisationException {
	}

	/**
	 * The given storage nodes are not iterated.
	 */
	@Override
	public void rescan(Iterable<? extends StorageNode> iterable) {
		
	}
}
