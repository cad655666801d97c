package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.Property;
import com.talvolor.util.Option;

/**
 * Gives the value of one property of an info from the input it is parsed from.
 *
 * @param <I> the parsed input
 * @param <O> the type of the property value
 * @param <T> the type of the intermediate value
 * @param <R> the info the property belongs to
 */
public interface PostProcessor<I, O, T, R> {

    Option<O> execute(I input, Property<O> property, double score);
}
