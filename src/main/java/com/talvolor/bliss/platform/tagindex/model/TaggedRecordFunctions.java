/*
 * Holds a shared Guava function that maps a tagged record to its tag value, for use in transforms
 * over collections of records.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.google.common.base.Function;

/**
 * Functions over tagged records.
 */
public class TaggedRecordFunctions {

    private TaggedRecordFunctions() {
    }

    public static final Function<TaggedRecord, String> TAG_VALUE = new Function<TaggedRecord, String>() {
        @Override
        public String apply(TaggedRecord input) {
            return input.getTagValue();
        }
    };
}
