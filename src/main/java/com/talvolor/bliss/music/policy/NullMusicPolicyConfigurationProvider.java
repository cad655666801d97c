/*
 * Provider that reports empty settings and discards every write. store and the setters do nothing,
 * lookups return empty or null values, and dump prints only the class name.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.collect.ImmutableList;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;

import java.io.PrintWriter;

/**
 * Provider with no settings that keeps nothing it is given.
 */
public final class NullMusicPolicyConfigurationProvider implements MusicPolicyConfigurationProvider {
	/**
	 * Singleton; the private constructor keeps this the only instance.
	 */
	public static final NullMusicPolicyConfigurationProvider INSTANCE = new NullMusicPolicyConfigurationProvider();

	private NullMusicPolicyConfigurationProvider() {
	}

	@Override
	public MusicPolicyConfiguration lookup(MusicPolicyName name) {
		// Builds a new empty configuration for the name on each call, so a configuration passed to
		// store is never returned.
		return EmptyMusicPolicyConfiguration.forPolicy(name);
	}

	@Override
	public void store(MusicPolicyName name, MusicPolicyConfiguration config) {
	}

	@Override
	public Iterable<String> getMusicDirectory() {
		return ImmutableList.of();
	}

	@Override
	public void updateMusicDirectory(Iterable<String> directories) {
	}

	/**
	 * No folder is kept, so none can be changed.
	 */
	@Override
	public boolean isChangingMusicFolderAllowed() {
		return false;
	}

	@Override
	public FileSystemObserverFactory getFileSystemObserverFactory() {
		// Callers must handle null here, and from getPlatformState as well, because nothing that
		// is set is kept.
		return null;
	}

	@Override
	public void setFileSystemObserverFactory(FileSystemObserverFactory factory) {
	}

	@Override
	public void setPlatformState(PlatformState state) {
	}

	@Override
	public PlatformState getPlatformState() {
		return null;
	}

	@Override
	public void dump(PrintWriter writer) {
		// Writes the class name and a newline without flushing; dumpCurrentSettings flushes the
		// writer afterwards.
		writer.write(getClass().getName() + "\n");
	}
}
