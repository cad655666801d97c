/*
 * Predicate factories over media. One checks whether any of a medium's discs carries a given disc
 * id. The other checks whether its track count equals an expected number. Mediums.findIn uses the
 * first to pick a medium from a release.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

public class MediumPredicates {
    public static Predicate<Medium> discIdIs(final MusicBrainzDiscId mbDiscId) {
        return new Predicate<Medium>() {

            @Override
            public boolean apply(Medium medium) {
                // Iterables.any stops at the first matching disc, and a medium with no discs never
                // matches.
                return (Iterables.any(medium.getDiscs(), DiscPredicates.idIs(mbDiscId)));

            }
        };
    }

    public static Predicate<Medium> trackCountMatches(final int expectedTrackCount) {
        return new Predicate<Medium>() {

            @Override
            public boolean apply(Medium medium) {
                // For example, an expected count of 12 matches only a medium whose track list has
                // size exactly 12.
                if (expectedTrackCount == medium.getTracks().size()) {
                    return true;
                }
                return false;
            }


        };
    }

}
