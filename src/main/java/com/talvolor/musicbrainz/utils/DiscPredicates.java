/*
 * Predicate factory matching a disc whose id equals the given MusicBrainz disc id, used by
 * MediumPredicates.discIdIs.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Disc;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.google.common.base.Predicate;

public class DiscPredicates {
    public static Predicate<Disc> idIs(final MusicBrainzDiscId mbDiscId) {
        return new Predicate<Disc>() {
            @Override
            public boolean apply(Disc disc) {
                // Calls equals on disc.getId(), so a disc with a null id throws here instead of
                // failing to match.
                return disc.getId().equals(mbDiscId.getDiscId());
            }
        };
    }
}
