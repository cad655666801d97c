/*
 * Keeps music policy configurations, the music directories, the platform state and a file-system
 * observer factory in plain fields and a HashMap, with nothing written to disk. store and lookup
 * share the map, and lookup never returns null because unknown names fall back to an empty
 * configuration. dump writes everything held as readable text.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.music.policy.EmptyMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of {@link MusicPolicyConfigurationProvider} that stores the
 * configuration values in memory.
 *
 */
public class ProgrammaticInMemoryMusicPolicyConfigurationProvider implements MusicPolicyConfigurationProvider {

    /**
     * Null until updateMusicDirectory is first called, so getMusicDirectory can return null and
     * dump then prints "none".
     */
    private Iterable<String> musicDirs;

    private FileSystemObserverFactory factory = null;

	/**
	 * In memory map of policy configurations
	 */
	private final Map<MusicPolicyName, MusicPolicyConfiguration> policyConfigurations = new HashMap<MusicPolicyName, MusicPolicyConfiguration>();

	/**
	 * {@inheritDoc}
	 *
	 * @see com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider#store(com.talvolor.bliss.music.policy.MusicPolicyName,
	 *      com.talvolor.bliss.client.MusicPolicyConfiguration)
	 */
	@Override
	public void store(MusicPolicyName name, MusicPolicyConfiguration config) {
		// A later store for the same name replaces the earlier configuration.
		policyConfigurations.put(name, config);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider#lookup(com.talvolor.bliss.music.policy.MusicPolicyName)
	 */
	@Override
	public MusicPolicyConfiguration lookup(MusicPolicyName name) {
		MusicPolicyConfiguration musicPolicyConfiguration = policyConfigurations.get(name);
		// A name that was never stored, or was stored with a null configuration, gets an empty
		// configuration for that policy, so callers need no null check.
		return musicPolicyConfiguration == null  ? EmptyMusicPolicyConfiguration.forPolicy(name) : musicPolicyConfiguration;
	}

    @Override
    public Iterable<String> getMusicDirectory() {
        return musicDirs;
    }

    @Override
    public void updateMusicDirectory(Iterable<String> directory) throws IOException {
        // Only the reference is kept, so later changes to a mutable iterable show up in
        // getMusicDirectory and dump.
        musicDirs = directory;
    }

    public void dump(PrintWriter writer) {
        writer.write(getClass().getName() + "\n");
        // For directories "a" and "b" this line reads "Music directory: a,b"; Guava's Joiner
        // throws on a null element.
        writer.write("Music directory: " + (musicDirs == null ? "none" : Joiner.on(",").join(musicDirs)) + "\n");
        writer.write("FSObserver factory: " + (factory == null ? "none" : factory.getClass().getName()) + "\n");
        final Set<Map.Entry<MusicPolicyName,MusicPolicyConfiguration>> entrySet =
                policyConfigurations.entrySet();
        // HashMap gives no fixed order, so policies may print in any order.
        for (Map.Entry<MusicPolicyName,MusicPolicyConfiguration> entry : entrySet) {
            writer.write(entry.getKey() + "\n");
            // Each policy prints its name followed by one "key = value" line per property, for
            // example "volume = 5".
            final Properties props = entry.getValue().getProperties();
            final Set<Map.Entry<Object,Object>> propEntries = props.entrySet();
            for (Map.Entry<Object,Object> entry2 : propEntries) {
                writer.write(entry2.getKey() + " = " + entry2.getValue() + "\n");
            }
        }
    }

    private PlatformState platformState;

    @Override
    public void setPlatformState(PlatformState newPlatformState) throws IOException {
        this.platformState = newPlatformState;

    }

    @Override
    public PlatformState getPlatformState() {
        return platformState;
    }

    @Override
    public FileSystemObserverFactory getFileSystemObserverFactory() {
        return factory;
    }

    @Override
    public void setFileSystemObserverFactory(FileSystemObserverFactory factory) {
        this.factory = factory;
    }

    public boolean isChangingMusicFolderAllowed() {
        // This provider always allows the music folder to be changed.
        return true;
    }
}
