package com.talvolor.bliss.untagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.google.common.collect.Iterables;

/**
 * The folder (or folders, joined by commas) that untagged storage nodes are in, named as
 * {@link UntaggedFilesParent} names the folder of files.
 */
public class UntaggedStorageNodesParent {

    private UntaggedStorageNodesParent() {
    }

    public static UntaggedFilesParent create(Iterable<StorageNode> nodes) {
        return UntaggedFilesParent.create(Iterables.transform(nodes, StorageNodeFunctions.GET_FILE));
    }
}
