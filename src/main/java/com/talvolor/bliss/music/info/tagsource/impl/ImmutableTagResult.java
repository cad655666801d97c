/*
 * A fixed pair of score and value handed out by tag sources.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagResult;

class ImmutableTagResult<T> implements TagResult<T> {
    private final double score;
    private final T value;

    ImmutableTagResult(double score, T value) {
        this.score = score;
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImmutableTagResult)) {
            return false;
        }
        ImmutableTagResult result = (ImmutableTagResult) obj;
        // Scores are compared exactly with ==, so 0.75 and 0.7500001 differ.
        return value.equals(result.value) && score == result.score;
    }

    @Override
    public int hashCode() {
        // The cast binds before the multiplication, so only the integer part of the score counts:
        // a score of 0.75 gives 0 and a hash of 0, while 1.0 gives 74 * hash * 10.
        return 74 * value.hashCode() * ((int) score * 10);
    }

    @Override
    public String toString() {
        return value.toString();
    }

}
