package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Keeps the settings: each policy's configuration, the music library folders, the file system
 * observer factory and the platform state.
 */
public interface MusicPolicyConfigurationProvider {

	/**
	 * Never null: an unknown policy gets an empty configuration.
	 */
	MusicPolicyConfiguration lookup(MusicPolicyName name);

	void store(MusicPolicyName name, MusicPolicyConfiguration config) throws IOException;

	Iterable<String> getMusicDirectory();

	void updateMusicDirectory(Iterable<String> directories) throws IOException;

	boolean isChangingMusicFolderAllowed();

	FileSystemObserverFactory getFileSystemObserverFactory();

	void setFileSystemObserverFactory(FileSystemObserverFactory factory) throws IOException;

	void setPlatformState(PlatformState state) throws IOException;

	PlatformState getPlatformState();

	void dump(PrintWriter writer);

	static void dumpCurrentSettings(MusicPolicyConfigurationProvider provider, Writer writer) {
		PrintWriter printWriter = new PrintWriter(writer);
		provider.dump(printWriter);
		printWriter.flush();
	}
}
