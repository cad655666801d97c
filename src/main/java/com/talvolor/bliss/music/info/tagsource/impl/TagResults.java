/*
 * Factories for tag results, definite ones with score 1.0 and maybe ones with a given score, each
 * also offered as a function for mapping raw values.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;

public class TagResults {

    public static <T> Function<T, TagResult<T>> definite() {
        return new Function<T, TagResult<T>>() {
            @Override
            public TagResult<T> apply(T value) {
                return TagResults.definite(value);
            }
        };
    }

    public static <T> Function<T, TagResult<T>> maybe(final double score) {
        return new Function<T, TagResult<T>>() {
            @Override
            public TagResult<T> apply(T value) {
                return TagResults.maybe(score, value);
            }
        };
    }

    public static <T> TagResult<T> definite(T value) {
        return DefiniteTagResult.withValue(value);
    }

    public static <T> TagResult<T> maybe(double score, T value) {
        return new ImmutableTagResult<T>(score, value);
    }

    /**
     * Orders results by descending score; scores 0.4, 1.0 and 0.75 sort as 1.0, 0.75, 0.4.
     */
    public static Ordering<TagResult> ORDER_BY_SCORE =
            Ordering.natural().reverse()
                    .onResultOf(TagResultFunctions.SCORE);

}
