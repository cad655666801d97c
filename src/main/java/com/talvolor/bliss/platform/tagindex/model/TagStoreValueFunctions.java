/*
 * Guava functions over tag store values: TAG takes each value's tag, and taggedRecordIn rebuilds a
 * TaggedRecord for a given node from a value's tag and string.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;

/**
 * Functions over tag store values.
 */
public class TagStoreValueFunctions {

    private TagStoreValueFunctions() {
    }

    public static final Function<TagStoreValue, Tag> TAG = new Function<TagStoreValue, Tag>() {
        @Override
        public Tag apply(TagStoreValue input) {
            return input.taggedAs();
        }
    };

    /**
     * The record of the value in the given storage node.
     */
    public static Function<TagStoreValue, TaggedRecord> taggedRecordIn(final StorageNode storageNode) {
        return new Function<TagStoreValue, TaggedRecord>() {
            @Override
            public TaggedRecord apply(TagStoreValue input) {
                // The node passed in is used and the value's own storedIn node is ignored, so
                // values can be re-keyed to that node.
                return new TaggedRecord(new TagFieldRecord(storageNode, input.taggedAs()), input.value());
            }
        };
    }
}
