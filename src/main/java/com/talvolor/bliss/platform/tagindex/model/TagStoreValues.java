package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

/**
 * Static factories for tag store values.
 */
public class TagStoreValues {

    private TagStoreValues() {
    }

    public static Iterable<TagStoreValue> ofTaggedRecords(Iterable<? extends TaggedRecord> records) {
        ImmutableList.Builder<TagStoreValue> values = ImmutableList.builder();
        for (TaggedRecord record : records) {
            values.add(ImmutableTagStoreValue.createTagStoreValue(record));
        }
        return values.build();
    }

    /**
     * The value shown for a tag that a storage node doesn't hold: empty, stored nowhere.
     */
    public static TagStoreValue empty(Tag tag) {
        return new ImmutableTagStoreValue(null, tag, "");
    }
}
