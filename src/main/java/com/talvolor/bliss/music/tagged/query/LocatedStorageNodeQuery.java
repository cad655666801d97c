/*
 * Holds an optional array of storage nodes that a query may be limited to, and lets subclasses ask
 * whether any node was given and whether a node is one of them.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.platform.storage.StorageNode;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Base of queries that may be limited to some storage nodes.
 */
public abstract class LocatedStorageNodeQuery {

    protected final StorageNode[] storageNodes;

    protected LocatedStorageNodeQuery(StorageNode[] storageNodes) {
        this.storageNodes = storageNodes;
    }

    protected boolean isStorageNodeSpecified() {
        // A null array and an empty one both mean the query is not limited.
        return null != storageNodes && storageNodes.length > 0;
    }

    protected boolean storageNodeIs(StorageNode storageNode) {
        return ArrayUtils.contains(storageNodes, storageNode);
    }
}
