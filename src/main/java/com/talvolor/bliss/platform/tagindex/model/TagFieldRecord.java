/*
 * Key for one tag field of one storage node, whatever its value: equals, hashCode and toString use
 * only the node and the tag, so every value of a field shares one key.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A tag field of a storage node, whatever its value.
 */
public final class TagFieldRecord {

    private final StorageNode storageNode;
    private final Tag tag;

    public TagFieldRecord(StorageNode storageNode, Tag tag) {
        this.storageNode = storageNode;
        this.tag = tag;
    }

    public StorageNode getStorageNode() {
        return storageNode;
    }

    public Tag getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TagFieldRecord)) {
            return false;
        }
        TagFieldRecord compare = (TagFieldRecord) obj;
        // Node and tag are compared with equals, and two nulls count as equal.
        return new EqualsBuilder().append(storageNode, compare.storageNode).append(tag, compare.tag).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, in the same order.
        return new HashCodeBuilder().append(storageNode).append(tag).toHashCode();
    }

    @Override
    public String toString() {
        return storageNode + ":" + tag;
    }
}
