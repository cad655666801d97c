/*
 * Guava functions for taking tag results apart or rebuilding them: reading the value, reading the
 * score, or swapping the value while keeping the score.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.google.common.base.Function;

public class TagResultFunctions {

    public static final <T> Function<TagResult<T>, T> value() {
        return new Function<TagResult<T>, T>() {
            @Override
            public T apply(TagResult<T> input) {
                return input.getValue();
            }
        };
    }

    public static final <T, U> Function<TagResult<T>,TagResult<U>> changeValue(final Function<T, U> changer){
        return new Function<TagResult<T>, TagResult<U>>(){

            @Override
            public TagResult<U> apply(TagResult<T> input) {
                // The new result is always a plain maybe result with the input's score, even when
                // the input was definite.
                return TagResults.maybe(input.getScore(), changer.apply(input.getValue()));
            }
        };
    }
    /**
     * Returns the score boxed as a Double, as ordering by score needs.
     */
    public static final Function<TagResult, Double> SCORE = new Function<TagResult, Double>() {
        @Override
        public Double apply(TagResult input) {
            return input.getScore();
        }
    };
}
