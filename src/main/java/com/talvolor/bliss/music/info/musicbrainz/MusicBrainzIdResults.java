/*
 * Holds a MusicBrainz ID together with a property and a score; instances come only from valueOf,
 * and the fields are final and readable within the package.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.music.info.Property;

public class MusicBrainzIdResults<T> {
    final String mbId;
    final Property<T> property;
    final double score;

    private MusicBrainzIdResults(final String mbid, final Property<T> predicate, final double score) {
        this.mbId = mbid;
        this.property = predicate;
        this.score = score;
    }

    public static <T> MusicBrainzIdResults<T> valueOf(final String mbid, final Property<T> predicate, final double score) {
        return new MusicBrainzIdResults<T>(mbid, predicate, score);
    }
}
