/*
 * Guava functions over a medium: its tracks, its position string, and an optional position that
 * treats null or empty as absent.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.Track;
import com.talvolor.util.Option;
import com.google.common.base.Function;

public class MediumFunctions {
    public static final Function<Medium, Iterable<Track>> TRACKS = new Function<Medium, Iterable<Track>>() {
        @Override
        public Iterable<Track> apply(Medium medium) {
            return medium.getTracks();
        }

    };

    public static final Function<Medium, String> POSITION = new Function<Medium, String>() {

        @Override
        public String apply(Medium medium) {
            return medium.getPosition();
        }


    };

    /**
     * For example, a position of "" yields none, and a position of "1" yields some("1").
     */
    public static final Function<Medium, Option<String>> OPTIONAL_POSITION =
            new MusicBrainzFunctions.OptionalStringWrapperFunction<Medium>(POSITION);

}
