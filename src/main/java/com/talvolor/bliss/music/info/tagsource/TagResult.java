/*
 * Pairs a value of type T with a double score, read through two getters.
 */
package com.talvolor.bliss.music.info.tagsource;

public interface TagResult<T> {
    T getValue();
    double getScore();
}
