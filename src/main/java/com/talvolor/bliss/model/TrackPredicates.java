/*
 * Guava predicates for filtering tracks by track number, title, disc number, tag presence and
 * storage-node membership. String positions are reduced to digits before comparing. When no
 * integer can be extracted, trackNumIs(String) and discNumberIs log the problem and return
 * Predicates.alwaysFalse(). An IOException from a track-number lookup is rethrown through
 * Throwables.propagate, so code filtering collections sees a RuntimeException.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.base.CharMatcherFunctions;
import com.talvolor.lang.IntFunctions;
import com.talvolor.lang.Ints;
import com.talvolor.util.Option;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class TrackPredicates {

    private static final Logger LOG = Logger.getLogger(TrackPredicates.class);

    public static Predicate<Track> trackNumIs(final int position) {
        return new Predicate<Track>() {

            @Override
            public boolean apply(Track track) {
                try {
                    return track.getTrackNumber().<Boolean>map(new Option.Function<Integer, Boolean>() {

                        public Boolean run(Integer contained) {
                            // contained is an Integer and position an int, so == unboxes and
                            // compares values, not references. A missing number gives false
                            // through getOrElse.
                            return contained == position;
                        }
                    }).getOrElse(false);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        };
    }

    /**
     * Warning: evaluates the guava way - if one of the storage nodes for the track is in the
     * passed in collection, it will evaluate to false.
     */
    public static Predicate<Track> storageNodeIsntAny(Collection<StorageNode> sns) {
        // Copies the input once, so later changes to sns do not affect the predicate.
        // ImmutableSet.copyOf throws on null elements.
        final Set<StorageNode> storageNodeSet = ImmutableSet.copyOf(sns);
        return new Predicate<Track>() {

            @Override
            public boolean apply(Track track) {
                Collection<? extends StorageNode> nodes = track.getStorageNodes();
                // Example: a track on nodes {x, y} with sns {y} intersects in {y}, so apply
                // returns false. Only tracks that share no node with sns pass.
                Sets.SetView<StorageNode> intersection = Sets.intersection(ImmutableSet.copyOf(nodes),
                                                                      storageNodeSet);
                return intersection.isEmpty();
            }
        };
    }

    public static Predicate<Track> hasProperties(final Tag tag) {
        return new Predicate<Track>() {

            public boolean apply(Track input) {
                // True when the tag yields at least one value for this track.
                return !Iterables.isEmpty(input.getProperties(tag));
            }
        };
    }

    public static Predicate<? super Track> trackNumIs(String position) {
        // An absent result makes the predicate reject every track instead of throwing.
        Optional<Integer> parseInt = Ints.stripStringToInt(position);
        if (parseInt.isPresent()) {
            return TrackPredicates.trackNumIs(parseInt.get().intValue());
        }
        LOG.info("Failed to parse " + position + " as an integer after stripping numbers");
        return Predicates.alwaysFalse();
    }

    public static final Predicate<? super Track> AVAILABLE_TRACK_NUMBER = new Predicate<Track>() {

        public boolean apply(Track input) {
            try {
                // True when getTrackNumber returns a populated Option; any IOException escapes
                // unchecked.
                return input.getTrackNumber().populated();
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    public static Predicate<? super Track> trackTitleIsIgnoreCase(final String title) {
        return new Predicate<Track>() {

            public boolean apply(Track input) {
                Option<String> name = input.getName();
                return name.<Boolean>map(new Option.Function<String, Boolean>() {

                    public Boolean run(String contained) {
                        // A track with no name never matches, and a null title makes
                        // equalsIgnoreCase return false.
                        return contained.equalsIgnoreCase(title);
                    }
                }).getOrElse(false);
            }
        };
    }

    public static Predicate<? super Track> discNumberIs(final String position) {
        try {
            // This matcher is captured by the predicate to clean each track's disc values; the
            // parse below builds an equivalent one.
            final CharMatcher numberExtractor = CharMatcher.inRange('0', '9');
            // Keeps only ASCII digits, so "Disc 2" parses to 2. If no digits remain, or the digits
            // exceed the int range, NumberFormatException is caught below.
            final int parseInt = Integer.parseInt(CharMatcher.inRange('0', '9').retainFrom(position));
            return new Predicate<Track>() {

                public boolean apply(Track input) {
                    Iterable<String> sdiscNumbers = Iterables.transform(input.getProperties(CommonTags.DISC_NUMBER),
                                                                        CharMatcherFunctions.retainFrom(numberExtractor));
                    Iterable<Integer> discNumbers = Iterables.transform(sdiscNumbers, IntFunctions.PARSE_INT);
                    try {
                        // Matches only when the distinct parsed disc numbers are exactly
                        // {parseInt}. Values "1" and "01" both give {1}, while a track with no
                        // disc tag gives an empty set and fails. The transforms are lazy, so parse
                        // errors surface inside copyOf and are caught here.
                        return ImmutableSet.copyOf(discNumbers).equals(ImmutableSet.of(parseInt));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            };
        } catch (NumberFormatException e) {
            // Logs the exception as well, then rejects every track instead of failing the caller.
            LOG.info("Failed to parse " + position + " as an integer after stripping numbers", e);
            return Predicates.alwaysFalse();
        }
    }

}
