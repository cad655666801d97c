package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform2.DisabledStorageSubsystem;

/**
 * Storage subsystem of no library that stays so: unlike DisabledStorageSubsystem, setting a
 * library root returns this same instance.
 */
public class NullStorageSubsystem extends DisabledStorageSubsystem {

    public static final NullStorageSubsystem INSTANCE = new NullStorageSubsystem();

    private NullStorageSubsystem() {
        super(new JaudioTaggerBasedFactory(), NullProgressMonitor.INSTANCE, NullClient.INSTANCE);
    }

    @Override
    public StorageSubsystem setLibraryRoot(WorkingFiles workingFiles, WriteableProgressMonitor progressMonitor,
            FileSystemObserverProvider provider) {
        return this;
    }
}
