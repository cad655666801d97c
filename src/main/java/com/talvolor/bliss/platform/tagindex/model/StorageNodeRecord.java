/*
 * Wraps a storage node so that the tag index has its own key type; equals and hashCode depend only
 * on the wrapped node, so records of equal nodes act as the same key.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A storage node as the tag index records it.
 */
public final class StorageNodeRecord {

    private final StorageNode storageNode;

    public StorageNodeRecord(StorageNode storageNode) {
        this.storageNode = storageNode;
    }

    public StorageNode getStorageNode() {
        return storageNode;
    }

    @Override
    public boolean equals(Object obj) {
        // Through EqualsBuilder, a record holding a null node equals only another record holding a
        // null node.
        return obj instanceof StorageNodeRecord
                && new EqualsBuilder().append(storageNode, ((StorageNodeRecord) obj).storageNode).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(storageNode).toHashCode();
    }

    @Override
    public String toString() {
        return "StorageNodeRecord: " + storageNode;
    }
}
