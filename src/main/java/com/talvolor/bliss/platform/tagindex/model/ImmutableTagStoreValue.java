/*
 * Value object for one tag value of one storage node. All three fields are final and each one
 * takes part in equals, hashCode and toString. createTagStoreValue builds such a value from a
 * TaggedRecord by taking the node and tag from its TagFieldRecord and the value from the record.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A tag value of a storage node. Equal when node, tag and value are equal.
 */
public final class ImmutableTagStoreValue implements TagStoreValue {

    private final Tag tag;
    private final String value;
    private final StorageNode storedIn;

    public ImmutableTagStoreValue(StorageNode storedIn, Tag tag, String value) {
        this.storedIn = storedIn;
        this.tag = tag;
        this.value = value;
    }

    /**
     * Two records with the same node, tag and value give equal values.
     */
    public static TagStoreValue createTagStoreValue(TaggedRecord record) {
        return new ImmutableTagStoreValue(record.getTagFieldRecord().getStorageNode(),
                record.getTagFieldRecord().getTag(), record.getTagValue());
    }

    @Override
    public Tag taggedAs() {
        return tag;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public StorageNode storedIn() {
        return storedIn;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImmutableTagStoreValue)) {
            return false;
        }
        ImmutableTagStoreValue compare = (ImmutableTagStoreValue) obj;
        // EqualsBuilder compares each pair with equals and counts two nulls as equal.
        return new EqualsBuilder().append(storedIn, compare.storedIn).append(tag, compare.tag)
                .append(value, compare.value).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, in the same order, so equal values hash equally.
        return new HashCodeBuilder().append(storedIn).append(tag).append(value).toHashCode();
    }

    @Override
    public String toString() {
        // Prints as node:tag=value, the same node:tag form as TagFieldRecord with the value added.
        return storedIn + ":" + tag + "=" + value;
    }
}
