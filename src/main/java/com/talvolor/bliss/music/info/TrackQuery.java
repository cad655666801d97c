/*
 * Identifies a query track by number and optional medium. withTrackNumber starts without a medium,
 * andMedium returns a new query with one, and equality and hashing use both fields.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Identifies a track of a query by its number and, where known, its medium.
 */
public final class TrackQuery implements Serializable {
    private final String trackNumber;
    private final Option<String> medium;

    private TrackQuery(final String trackNumber, final Option<String> medium) {
        this.trackNumber = trackNumber;
        this.medium = medium;
    }

    public static TrackQuery withTrackNumber(final String trackNumber) {
        return new TrackQuery(trackNumber, Option.<String>none());
    }

    public TrackQuery andMedium(final String medium) {
        // Replaces any earlier medium rather than adding to it, and leaves this query unchanged.
        return new TrackQuery(trackNumber, Option.some(medium));
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof TrackQuery)) {
            return false;
        }
        final TrackQuery compare = (TrackQuery) obj;
        // Both fields must match, so track 3 with no medium is not equal to track 3 on medium 1.
        return new EqualsBuilder().append(trackNumber, compare.trackNumber).append(medium, compare.medium).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(trackNumber).append(medium).toHashCode();
    }

    @Override
    public String toString() {
        // For example, track 3 on medium 2 prints as TrackQuery[3/2], and track 3 without a medium
        // prints as TrackQuery[3].
        return "TrackQuery[" + trackNumber + (medium.populated() ? "/" + medium.get() : "") + "]";
    }
}
