/*
 * Guava function that extracts the list of name credits from an artist credit, which
 * Releases.getArtistName uses to reach per-artist names.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.ArtistCredit;
import com.talvolor.musicbrainz.NameCredit;
import com.google.common.base.Function;

import java.util.List;

public class ArtistCreditFunctions {
    public static final Function<ArtistCredit, List<NameCredit>> NAME_CREDITS =
            new Function<ArtistCredit, List<NameCredit>>() {
                @Override
                public List<NameCredit> apply(ArtistCredit artistCredit) {
                    // A null artistCredit argument would throw NullPointerException here.
                    return artistCredit.getNameCredits();
                }
            };
}
