/*
 * Functions that read the artist name behind a name credit, either raw or as an Option.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.NameCredit;
import com.talvolor.util.Option;
import com.google.common.base.Function;

public class NameCreditFunctions {
    public static final Function<NameCredit, String> NAME =
            new Function<NameCredit, String>() {

                @Override
                public String apply(NameCredit nameCredit) {
                    // Goes through getArtist(), so a credit without an artist throws
                    // NullPointerException here.
                    return nameCredit.getArtist().getName();
                }
            };

    /**
     * Used by Releases.getArtistName; an empty or null name becomes none.
     */
    public static final Function<NameCredit, Option<String>> OPTIONAL_NAME =
            new MusicBrainzFunctions.OptionalStringWrapperFunction<NameCredit>(
		            NAME);

}
