/*
 * Pairs a tag field record with the string value it holds, as an immutable value. Equality and
 * hash code both use the two fields, so equal pairs collapse in sets and as map keys. The text
 * form is field=value.
 */
package com.talvolor.bliss.platform.tagindex.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A tag field of a storage node with its value.
 */
public final class TaggedRecord {

    private final TagFieldRecord tagFieldRecord;
    private final String tagValue;

    public TaggedRecord(TagFieldRecord tagFieldRecord, String tagValue) {
        this.tagFieldRecord = tagFieldRecord;
        this.tagValue = tagValue;
    }

    public TagFieldRecord getTagFieldRecord() {
        return tagFieldRecord;
    }

    public String getTagValue() {
        return tagValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TaggedRecord)) {
            return false;
        }
        TaggedRecord compare = (TaggedRecord) obj;
        // The instanceof check returns false for a null obj. Either field may be null, and
        // EqualsBuilder treats two nulls as equal.
        return new EqualsBuilder().append(tagFieldRecord, compare.tagFieldRecord).append(tagValue, compare.tagValue)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(tagFieldRecord).append(tagValue).toHashCode();
    }

    @Override
    public String toString() {
        return tagFieldRecord + "=" + tagValue;
    }
}
