/*
 * A tag source key identified only by a storage Tag. Two keys are equal, and hash alike, exactly
 * when their tags are equal, so keys built separately for the same tag find the same entries in
 * hash-based maps.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class BlissTagTagSourceKey<T> extends DefaultTagSourceKey<T> {
    private final Tag tag;

    public BlissTagTagSourceKey(Tag tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores the type parameter after erasure, so keys for the same tag
        // with different T compare equal.
        if (!(obj instanceof BlissTagTagSourceKey)) {
            return false;
        }
        BlissTagTagSourceKey compare = (BlissTagTagSourceKey) obj;
        return new EqualsBuilder().append(tag, compare.tag).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(tag).toHashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName()).add("tag", tag).toString();
    }

}
