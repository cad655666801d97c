/*
 * Holds a Guava function that wraps each storage node in a new StorageNodeRecord, for use in
 * transforms over collections of nodes.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;

/**
 * Functions over storage node records.
 */
public class StorageNodeRecordFunctions {

    private StorageNodeRecordFunctions() {
    }

    public static final Function<StorageNode, StorageNodeRecord> FROM_STORAGE_NODE = new Function<StorageNode, StorageNodeRecord>() {
        @Override
        public StorageNodeRecord apply(StorageNode input) {
            return new StorageNodeRecord(input);
        }
    };
}
