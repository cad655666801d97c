/*
 * Keeps music policy configurations in an in-memory map, alongside the music directory list and
 * the platform state passed to its setters. Nothing is read from or written to disk. Lookups fall
 * back to an empty configuration for the policy, and dump writes a readable text report of all
 * held settings.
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

public class ProgrammaticInMemoryMusicPolicyConfigurationProvider implements MusicPolicyConfigurationProvider {

    private Iterable<String> musicDirs;
    private FileSystemObserverFactory factory = null;
    private final Map<MusicPolicyName, MusicPolicyConfiguration> policyConfigurations = new HashMap<MusicPolicyName, MusicPolicyConfiguration>();
    private PlatformState platformState;

    /**
     * A later store under the same name replaces the earlier configuration.
     */
    public void store(MusicPolicyName name, MusicPolicyConfiguration config) {
        policyConfigurations.put(name, config);
    }

    /**
     * Never returns null: unknown names, or names stored with a null value, get
     * EmptyMusicPolicyConfiguration.forPolicy(name).
     */
    public MusicPolicyConfiguration lookup(MusicPolicyName name) {
        MusicPolicyConfiguration musicPolicyConfiguration = policyConfigurations.get(name);
        return musicPolicyConfiguration == null ? EmptyMusicPolicyConfiguration.forPolicy(name) : musicPolicyConfiguration;
    }

    public Iterable<String> getMusicDirectory() {
        return musicDirs;
    }

    /**
     * Keeps the given iterable itself, so later changes to it show through getMusicDirectory.
     */
    public void updateMusicDirectory(Iterable<String> directory) throws IOException {
        this.musicDirs = directory;
    }

	public void dump(PrintWriter writer) {
		writer.write(getClass().getName());
		writer.write("\n");
		// Before updateMusicDirectory is called there is no list of directories to join.
		writer.write("Music directory: "+(musicDirs == null ? "null" : Joiner.on(",").join(musicDirs)) + "\n");
		writer.write("FSObserver factory: "+(factory == null ? "null" : factory.getClass().getName()) + "\n");
		// Each policy name is followed by one "key = value" line per property; the order of the
		// map entries is not fixed.
		Set<Map.Entry<MusicPolicyName,MusicPolicyConfiguration>> entrySet = policyConfigurations.entrySet();
		for (Map.Entry<MusicPolicyName,MusicPolicyConfiguration> entry:entrySet) {
			writer.write(entry.getKey()+"\n");
			Properties props = entry.getValue().getProperties();
			Set<Map.Entry<Object,Object>> propEntries = props.entrySet();
			for (Map.Entry<Object,Object> entry2:propEntries) {
				writer.write(entry2.getKey()+" = "+entry2.getValue()+"\n");
			}
		}
	}

    public void setPlatformState(PlatformState state) throws IOException {
        platformState = state;
    }

    public PlatformState getPlatformState() {
        return platformState;
    }

    /**
     * Always allows the music folder to be changed.
     */
    public boolean isChangingMusicFolderAllowed() {
        return true;
    }
}
