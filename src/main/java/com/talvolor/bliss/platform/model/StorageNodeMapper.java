package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeException;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * Writes tag values to storage nodes and brings the tag index and music model up to date.
 */
public interface StorageNodeMapper {

    /**
     * Sets the tag to the value in every node; an absent value removes the tag.
     */
    Execution updateTags(Iterable<StorageNode> sns, Tag tag, Optional<String> value)
            throws IOException, StorageNodeException;

    Execution updateTags(Iterable<TagUpdate> updates) throws IOException, StorageNodeException;

    /**
     * One tag value for a set of storage nodes.
     */
    final class TagUpdate {
        public final Iterable<StorageNode> sns;
        public final Tag tag;
        public final Optional<String> value;

        public TagUpdate(Iterable<StorageNode> sns, Tag tag, Optional<String> value) {
            this.sns = sns;
            this.tag = tag;
            this.value = value;
        }
    }
}
