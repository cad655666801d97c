/*
 * Guava accessor functions for release fields, each plain accessor paired with an Option-returning
 * variant built from the MusicBrainzFunctions wrappers. The variants detect absence in different
 * ways. Title, date and ASIN become none when they are null or empty. The release group is always
 * wrapped. The artist credit is checked for null, and the artist name is delegated to
 * Releases.getArtistName.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.ArtistCredit;
import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.Release;
import com.talvolor.musicbrainz.ReleaseGroup;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public class ReleaseFunctions {
    public static final Function<Release, String> TITLE = new Function<Release, String>() {
        @Override
        public String apply(Release release) {
            return release.getTitle();
        }
    };

    public static final Function<Release, Option<String>> OPTIONAL_TITLE =
            new MusicBrainzFunctions.OptionalStringWrapperFunction<Release>(
		            TITLE);

    public static final Function<Release, String> DATE = new Function<Release, String>() {
        @Override
        public String apply(Release release) {
            return release.getDate();
        }
    };

    /**
     * A date of "" yields none, and any non-empty date string is passed through unparsed.
     */
    public static final Function<Release, Option<String>> OPTIONAL_DATE =
            new MusicBrainzFunctions.OptionalStringWrapperFunction<Release>(
		            DATE);

    public static final Function<Release, ReleaseGroup> RELEASE_GROUP = new Function<Release, ReleaseGroup>() {
        @Override
        public ReleaseGroup apply(Release release) {
            return release.getReleaseGroup();
        }
    };

    /**
     * No null check is made, so a missing release group is not turned into none.
     */
    public static final Function<Release, Option<ReleaseGroup>> OPTIONAL_RELEASE_GROUP =
            new MusicBrainzFunctions.MandatoryWrapperFunction<ReleaseGroup>(RELEASE_GROUP);

    public static final Function<Release, ArtistCredit> ARTIST_CREDIT = new Function<Release, ArtistCredit>() {
        @Override
        public ArtistCredit apply(Release release) {
            return release.getArtistCredit();
        }
    };

    /**
     * The predicate runs before ARTIST_CREDIT, so the accessor is applied only to releases whose
     * credit is non-null.
     */
    public static final Function<Release, Option<ArtistCredit>> OPTIONAL_ARTIST_CREDIT =
            new MusicBrainzFunctions.OptionalByPredicateWrapperFunction<Release, ArtistCredit>(
                    ARTIST_CREDIT, new Predicate<Release>() {
                public boolean apply(Release release) {
                    return release.getArtistCredit() != null ? true : false;
                }
            });

    public static final Function<Release, Option<String>> OPTIONAL_ARTIST_NAME =
            new Function<Release, Option<String>>() {

                @Override
                public Option<String> apply(Release release) {
                    // Yields the name of the first credited artist, or none when there is no
                    // credit or no name credits.
                    return Releases.getArtistName(release);
                }
            };

    public static final Function<Release, String> ASIN = new Function<Release, String>() {
        @Override
        public String apply(Release release) {
            return release.getAsin();
        }
    };

    public static final Function<Release, Option<String>> OPTIONAL_ASIN =
            new MusicBrainzFunctions.OptionalStringWrapperFunction<Release>(ASIN);

    /**
     * No Option variant exists for media; the release's collection is returned as given.
     */
    public static final Function<Release, Iterable<Medium>> MEDIA = new Function<Release, Iterable<Medium>>() {


        @Override
        public Iterable<Medium> apply(Release release) {
            return release.getMediums();
        }
    };

}
