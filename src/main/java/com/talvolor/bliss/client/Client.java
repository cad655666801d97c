package com.talvolor.bliss.client;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;

import java.io.File;

/**
 * The Interface for interacting with the client.
 * The Client object has an associated {@link PlatformState}.
 */
public interface Client {

	/**
	 * Gets an iterable of policy configurations.
	 * 
	 * @return the policy configurations
	 */
	public abstract Iterable<MusicPolicyConfiguration> getPolicyConfigurations();

	/**
	 * Find the policy configuration for a specific policy.
	 * 
	 * @param policyName
	 *            the policy name
	 * @return the matching policy configuration
	 */
	public abstract MusicPolicyConfiguration findPolicyConfigurations(
			MusicPolicyName policyName);

	/**
	 * The music libraries that are used
	 * 
	 * @return the libraries
	 */
	public abstract Iterable<String> getMusicLibraries();

	/**
	 * Sets all libraries that will be used for albums scan
	 * 
	 * @param libraryLocation the libraries to set
	 * @throws MusicModelInitialisationException if initialisation fails
	 */
	public abstract void setMusicLibraries(
			Iterable<String> libraryLocation) throws MusicModelInitialisationException;

	/**
	 * Returns the default music library location.
	 * 
	 * @return the default music library
	 */
	public abstract File getDefaultMusicLibraryLocation();

	/**
	 * Gets the writeable music model.
	 * 
	 * @return the music model
	 */
	public abstract WriteableMusicModel getMusicModel();

	/**
	 * Gets the storage notification bus that relays notifications
	 * about the storage subsystem to the subscribers.
	 * 
	 * @return the storage notification bus
	 */
	public abstract StorageNotificationBus getStorageNotificationBus();

	/**
	 * If the platform is busy.
	 * 
	 * @return true, if platform is busy
	 */
	public abstract boolean isPlatformBusy();

	/**
	 * Gets the progressMonitor.
	 * 
	 * @return the {@link ProgressMonitor}
	 */
	public abstract ProgressMonitor getProgressMonitor();

	/**
	 * Gets the tagIndex.
	 * 
	 * @return the {@link TagIndex}
	 */
	public abstract TagIndex getTagIndex();

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public abstract Platform getContext();

	/**
	 * Gets the configuration provider.
	 * 
	 * @return the configuration provider
	 */
	public abstract MusicPolicyConfigurationProvider getConfigurationProvider();

	/**
	 * Gets the activity stream.
	 * 
	 * @return the activity stream
	 */
	public abstract ActivityStream getActivityStream();

	/**
	 * Clear library and rescan it.
	 * 
	 */
	public abstract void clearAndRescan();

	/**
	 * Rescans.
	 * 
	 * @param recheckExistingAlbums
	 *            if existing albums should be rechecked
	 */
	public abstract void rescan(boolean recheckExistingAlbums);

	/**
	 * Rescans, rechecking existing albums.
	 */
	public default void rescan() {
		rescan(true);
	}

	/**
	 * Rescan the specified folders.
	 * @param iterable the {@link StorageNode}s to consider
	 */
	public void rescan(Iterable<? extends StorageNode> iterable);
	/**
	 * Init the client with the specified libraries.
	 * @param libs the libraries to init
	 * @throws MusicModelInitialisationException if initialisation fails
	 */
	public abstract void init(Iterable<String> libs)
			throws MusicModelInitialisationException;
	/**
	 * Start the platform.
	 */
	public abstract void start();

	/**
	 * Stops the platform.
	 */
	public abstract void stop();

	/**
	 * Gets the platform state.
	 * 
	 * @return the state
	 */
	public abstract PlatformState getState();

	/**
	 * Returns if the platform support filesystem events.
	 * 
	 * @return true, if supports filesystem events
	 */
	public abstract boolean supportsFilesystemEvents();

	/**
	 * Gets the untagged recognition strategy.
	 * 
	 * @return the untagged recognition strategy
	 */
	public abstract UntaggedRecognitionStrategy getUntaggedRecognitionStrategy();

	/**
	 * Gets the untagged suggestion mapper.
	 * 
	 * @return the untagged suggestion mapper
	 */
	public abstract UntaggedSuggestionMapper getUntaggedSuggestionMapper();

	/**
	 * Start configuration edit.
	 * 
	 * @param updatedConfig
	 *            the updated config
	 * @return the policy configuration edit
	 */
	public abstract PolicyConfigurationEdit startConfigurationEdit(
			MusicPolicyConfiguration updatedConfig);

	/**
	 * Returns true if the {@link MusicPolicyConfiguration} is enabled.
	 * 
	 * @param par
	 *            the configuration
	 * @return true, if is enabled
	 */
	public abstract boolean isEnabled(MusicPolicyConfiguration par);

	/**
	 * Gets the current working files storage.
	 * 
	 * @return the working files
	 */
	public abstract WorkingFiles getWorkingFiles();

	/**
	 * Gets the compliance assessment types.
	 * 
	 * @return the compliance assessment types
	 */
	public abstract Iterable<ComplianceAssessmentIdentification> getComplianceAssessmentTypes();

	/**
	 * Apply an update to the configuration of a policy.
	 * @param id the policy to update
	 * @param config the configuration to use
	 */
	public abstract void updateConfiguration(MusicPolicy id,
			MusicPolicyConfiguration config);

	/**
	 * Shutdown the client.
	 */
	public abstract void shutdown();

	/**
	 * Gets the current working files for the given version.
	 * 
	 * @param version the version of the client
	 * @return the working files
	 */
	public abstract WorkingFiles getCurrentWorkingFiles(Version version);
}
