/*
 * A tag result that always carries the full score of 1.0, created only through withValue.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;

class DefiniteTagResult<T> extends ImmutableTagResult<T> {

    private DefiniteTagResult(T value) {
        super(1.0, value);
    }

    public static <T> TagResult<T> withValue(T value) {
        return new DefiniteTagResult<T>(value);
    }

}
