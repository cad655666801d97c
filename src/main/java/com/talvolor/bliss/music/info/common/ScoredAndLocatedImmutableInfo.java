/*
 * Adds a data URL and a score to the property map kept by the superclass. Equality, hashing and
 * printing are all based on these three values.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;

import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An immutable info with the URL of its data and its score. Infos are equal when their URL,
 * score and properties are.
 */
public abstract class ScoredAndLocatedImmutableInfo<I> extends ImmutableInfo<I> {
    private final URL dataUrl;
    private final double score;

    public ScoredAndLocatedImmutableInfo(final URL dataUrl, final double score,
                                         final Map<PropertyKey<?>, Option<? extends Object>> properties) {
        super(properties);
        this.dataUrl = dataUrl;
        this.score = score;
    }

    public URL getData() {
        return dataUrl;
    }

    public double getScore() {
        return score;
    }

    @Override
    public boolean equals(final Object obj) {
        // Requiring the exact same class keeps an album info from equalling a track info that has
        // the same URL, score and properties, and it keeps equals symmetric between subclasses.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final ScoredAndLocatedImmutableInfo<?> compare = (ScoredAndLocatedImmutableInfo<?>) obj;
        // URLs are compared by their string form, which avoids the host lookup that URL.equals can
        // perform; String.valueOf also lets one null URL equal another null URL.
        return new EqualsBuilder().append(String.valueOf(dataUrl), String.valueOf(compare.dataUrl))
                .append(score, compare.score).append(getProperties(), compare.getProperties()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same string form of the URL that equals compares, so infos that are equal
        // always produce the same hash.
        return new HashCodeBuilder().append(String.valueOf(dataUrl)).append(score).append(getProperties()).toHashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dataUrl + ", score " + score + ", " + getProperties() + "]";
    }
}
