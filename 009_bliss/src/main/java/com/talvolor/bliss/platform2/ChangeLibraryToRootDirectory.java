/*
 * Turns a chosen library location into a storage subsystem when it runs as a change-storage
 * command. The constructor only stores its arguments. The location is checked on disk only when
 * changeStorageSubsystem runs. A missing path or a plain file yields a subsystem that watches
 * nothing. An existing directory yields a plumbed subsystem, fed by an observer provider for that
 * root.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.platform.model.ChangeStorageSubsystemCommand;
import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;

import java.io.File;

public class ChangeLibraryToRootDirectory implements ChangeStorageSubsystemCommand {

    private final File root;
    private final FileSystemObserverFactory fileSystemObserverFactory;
    private final UntaggedRecognitionStrategy recogStrategy;
	private final Client client;
	private final WriteableProgressMonitor pm;

    public ChangeLibraryToRootDirectory(File newLibDirForValidation, FileSystemObserverFactory fsObFactory, Client client, WriteableProgressMonitor monitor, UntaggedRecognitionStrategy recogStrategy) {
		this.root = newLibDirForValidation;
        this.fileSystemObserverFactory = fsObFactory;
		this.client = client;
		this.recogStrategy = recogStrategy;
		this.pm = monitor;
    }

    @Override
	public StorageSubsystem changeStorageSubsystem() throws MusicModelInitialisationException {
    	
    	// One JaudioTagger-based node factory is built per call. The returned subsystem shares it,
    	// and so does the directory's observer provider, so both create storage nodes the same
    	// way.
    	JaudioTaggerBasedFactory snFactory = new JaudioTaggerBasedFactory();
    	if (!root.exists()) {
            // For a missing root, the progress monitor given at construction is not passed on; the
            // null monitor is used instead.
            return new NotMonitoringStorageSubsystem(snFactory, NullProgressMonitor.INSTANCE);
		}
		if (root.exists() && root.isFile()) {
            return new NotMonitoringStorageSubsystem(snFactory, NullProgressMonitor.INSTANCE);
		}

        if (root.exists() && root.isDirectory()) {
            // The client's activity stream goes to the observer provider, while the client itself,
            // the monitor and the recognition strategy go to the subsystem.
            return new PlumbedStorageSubsystem(snFactory, new RootDirectoryFileSystemObserverProvider(client.getActivityStream(), fileSystemObserverFactory, snFactory, root), client, pm, recogStrategy);
        }
        // Reached when the path exists but reports neither a normal file nor a directory, such as
        // a special file, or when it disappears after the earlier checks.
        throw new IllegalArgumentException("Root " + root.getAbsolutePath() + " exists but couldn't work out if it was file or directory");

	}

}
