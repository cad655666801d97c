package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/**
 * Predicates over the results of a tag source.
 */
public final class TagResultPredicates {

    private TagResultPredicates() {
    }

    /**
     * True for a result whose value equals one of the given values.
     */
    public static <T> Predicate<TagResult<T>> valueEqualsAny(final Iterable<? extends T> values) {
        return new Predicate<TagResult<T>>() {
            @Override
            public boolean apply(final TagResult<T> result) {
                return Iterables.contains(values, result.getValue());
            }
        };
    }
}
