/*
 * Value type for a track found by a tag source. It holds the title, the position, the disc number
 * and the local track the found track was matched to, and any of these may be absent. All fields
 * are final, and the only way to change a value, a new title, returns a copy.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Track;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ImmutableTagSourceTrack implements TagSourceTrack {
    private final Optional<String> title;
    private final Optional<String> position;
    private final Optional<String> mediaNumber;
    private final Optional<Track> trackCorrelation;

    public ImmutableTagSourceTrack(Optional<String> title, Optional<String> position, Optional<String> mediaNumber,
                                   Optional<Track> trackCorrelation) {
        this.title = title;
        this.position = position;
        this.mediaNumber = mediaNumber;
        this.trackCorrelation = trackCorrelation;
    }

    /**
     * Copies every other field unchanged. Optional.of rejects a null title, so use the constructor
     * to make a track with no title.
     */
    public ImmutableTagSourceTrack withTitle(String newTitle) {
        return new ImmutableTagSourceTrack(Optional.of(newTitle), position, mediaNumber, trackCorrelation);
    }

    public Optional<String> title() {
        return title;
    }

    public Optional<String> position() {
        return position;
    }

    public Optional<String> mediaNumber() {
        return mediaNumber;
    }

    public Optional<Track> trackCorrelation() {
        return trackCorrelation;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null, so no separate null check is needed.
        if (!(obj instanceof ImmutableTagSourceTrack)) {
            return false;
        }
        ImmutableTagSourceTrack compare = (ImmutableTagSourceTrack) obj;
        // All four fields are compared, including the matched local track, so two tracks with the
        // same title and numbers but matched to different local tracks are not equal.
        return new EqualsBuilder().append(title, compare.title).append(position, compare.position)
                .append(mediaNumber, compare.mediaNumber).append(trackCorrelation, compare.trackCorrelation).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(title).append(position).append(mediaNumber).append(trackCorrelation).toHashCode();
    }

    @Override
    public String toString() {
        // The matched track is left out, so two tracks that are not equal can print the same text.
        return MoreObjects.toStringHelper(this).add("title", title).add("position", position)
                .add("mediaNumber", mediaNumber).toString();
    }
}
