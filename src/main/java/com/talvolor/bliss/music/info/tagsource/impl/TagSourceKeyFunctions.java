package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.google.common.base.Function;

public class TagSourceKeyFunctions {

    /**
     * The key only names the result type: each result is passed on unchanged as a result of the
     * key's T.
     */
    @SuppressWarnings("unchecked")
    public static <T> Function<TagResult<?>, TagResult<T>> castTagResult(TagSourceKey<T> key) {
        return new Function<TagResult<?>, TagResult<T>>() {
            @Override
            public TagResult<T> apply(TagResult<?> input) {
                return (TagResult<T>) input;
            }
        };
    }
}
