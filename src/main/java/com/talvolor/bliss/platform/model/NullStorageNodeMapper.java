/*
 * Tag writer that touches no storage node. Both updateTags forms ignore their arguments and return
 * a successful execution costing zero, and neither throws the declared IOException or
 * StorageNodeException.
 */
package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Optional;

/**
 * Storage node mapper that writes nothing and reports each update as a free success.
 */
public class NullStorageNodeMapper implements StorageNodeMapper {

    public static final NullStorageNodeMapper INSTANCE = new NullStorageNodeMapper();

    private NullStorageNodeMapper() {
    }

    @Override
    public Execution updateTags(Iterable<StorageNode> sns, Tag tag, Optional<String> value) {
        // The nodes, tag and value are never read, so an empty iterable gives this same result.
        return SuccessfulResponseExecution.costing(0);
    }

    @Override
    public Execution updateTags(Iterable<TagUpdate> updates) {
        return SuccessfulResponseExecution.costing(0);
    }
}
