package com.talvolor.bliss.platform2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;

/**
 * Static factories for storage subsystems.
 */
public class StorageSubsystemFactory {

    private StorageSubsystemFactory() {
    }

    /**
     * The subsystem used before a library root is set.
     */
    public static StorageSubsystem createDisabledStorageSubsystem(Client client, StorageNodeFactory snFactory,
            WriteableProgressMonitor monitor) {
        return new DisabledStorageSubsystem(snFactory, monitor, client);
    }
}
