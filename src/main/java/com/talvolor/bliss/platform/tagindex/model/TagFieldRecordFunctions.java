/*
 * Holds the Guava function TAG, which reads the tag out of each tag field record, for turning
 * collections of records into their tags.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;

/**
 * Functions over tag field records.
 */
public class TagFieldRecordFunctions {

    private TagFieldRecordFunctions() {
    }

    public static final Function<TagFieldRecord, Tag> TAG = new Function<TagFieldRecord, Tag>() {
        @Override
        public Tag apply(TagFieldRecord input) {
            return input.getTag();
        }
    };
}
