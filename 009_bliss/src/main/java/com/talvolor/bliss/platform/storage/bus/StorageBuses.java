/*
 * Factory that wraps a fixed collection of storage nodes in a static, snapshot-only StorageBus.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageBus;

import java.util.Collection;

public class StorageBuses {
    public static StorageBus forStorageNodes(Collection<? extends StorageNode> storageNodes) {
        return new StaticStorageBus(storageNodes);
    }
}
