/*
 * Holds the Guava function SN, which maps each storage node update to its storage node, so that
 * collections of updates can be turned into the nodes they concern.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;

/**
 * Functions over storage node updates.
 */
public class StorageNodeUpdateFunctions {

    private StorageNodeUpdateFunctions() {
    }

    public static final Function<StorageNodeUpdate, StorageNode> SN = new Function<StorageNodeUpdate, StorageNode>() {
        @Override
        public StorageNode apply(StorageNodeUpdate input) {
            return input.storageNode();
        }
    };
}
