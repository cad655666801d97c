/*
 * Answers tag requests from a lookup service: the album alone describes the release, the lookup's
 * linked releases are collected, and each one is mined for the requested tag. A static table maps
 * each supported key to an extractor that turns one album info into a list of values; each value
 * is then wrapped as a result carrying its release's score. Keys with no extractor give an empty
 * result, and equal results from different releases collapse into one.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumInfoFunctions;
import com.talvolor.bliss.music.info.AlbumInfoPredicates;
import com.talvolor.bliss.music.info.MediumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.platform.lookup.LookupResult;
import com.talvolor.bliss.platform.lookup.LookupService;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class LookupServiceTagSource implements TagSource {

    /**
     * Pulls the values for one tag out of a single album info; an empty list means that release
     * adds no result for the tag.
     */
    private interface ValueExtractor<T> extends Function<AlbumInfo, List<T>> {
        @Override
        List<T> apply(AlbumInfo input);
    }

    /**
     * Yields one element when media are present: the tracks of all media joined in medium order
     * into one iterable, so each release gives one track-list result.
     */
    private static class TrackExtractor implements ValueExtractor<Iterable<TagSourceTrack>> {
        private static final TrackExtractor INSTANCE = new TrackExtractor();

        @Override
        public List<Iterable<TagSourceTrack>> apply(AlbumInfo input) {
            Option<Iterable<MediumInfo>> optMedia = input.getProperty(AlbumInfo.MEDIA);
            if (!optMedia.populated()) {
                return ImmutableList.of();
            }
            Iterable<MediumInfo> media = optMedia.get();

            // The inner concat stays a lazy view over the media, so tracks are converted again
            // each time it is iterated.
            return ImmutableList.copyOf(ImmutableList
                    .of(Iterables.concat(Iterables.transform(media, TagSourceTracks.FOR_MEDIA_INFO))));
        }
    }

    /**
     * Reads a single-valued property and maps it with finalFunc; the list has that one value, or
     * is empty when the property is unpopulated or the mapped string is blank.
     */
    private static class StringValueExtractor<T> implements ValueExtractor<String> {
        private final Function<T, String> finalFunc;
        private final PropertyKey<T> propertyKey;

        private StringValueExtractor(Function<T, String> finalFunc, PropertyKey<T> propertyKey) {
            this.finalFunc = finalFunc;
            this.propertyKey = propertyKey;
        }

        @Override
        public List<String> apply(AlbumInfo input) {
            if (AlbumInfoPredicates.populated(propertyKey).apply(input)) {
                return ImmutableList.copyOf(
                        Iterables.filter(Lists.transform(ImmutableList.of(AlbumInfoFunctions.property(propertyKey).apply(input)), finalFunc),
                                StringPredicates.nonBlankString()));
            }
            return ImmutableList.of();
        }
    }

    /**
     * Reads a property holding an Optional and yields the mapped value only when the property is
     * populated and the Optional is present; no blank check applies here.
     */
    private static class OptionalValueExtractor<T> implements ValueExtractor<T> {
        private final Function<T, T> finalFunc;
        private final PropertyKey<Optional<T>> propertyKey;

        private OptionalValueExtractor(Function<T, T> finalFunc, PropertyKey<Optional<T>> propertyKey) {
            this.finalFunc = finalFunc;
            this.propertyKey = propertyKey;
        }

        @Override
        public List<T> apply(AlbumInfo input) {
            if (AlbumInfoPredicates.populated(propertyKey).apply(input)) {
                Function<AlbumInfo, Optional<T>> propertyFunction = AlbumInfoFunctions.property(propertyKey);
                Optional<T> optionalValue = propertyFunction.apply(input);
                if (optionalValue.isPresent()) {
                    return ImmutableList.of(finalFunc.apply(optionalValue.get()));
                }
            }
            return ImmutableList.of();
        }
    }

    /**
     * Returns every non-blank element of a list-valued property, mapped and in order; for example
     * genres [Rock, "", Jazz] give [Rock, Jazz].
     */
    private static class HeadListValueExtractor<T> implements ValueExtractor<String> {
        private final Function<T, String> finalFunc;
        private final PropertyKey<Iterable<T>> propertyKey;

        private HeadListValueExtractor(Function<T, String> finalFunc, PropertyKey<Iterable<T>> propertyKey) {
            this.finalFunc = finalFunc;
            this.propertyKey = propertyKey;
        }

        @Override
        public List<String> apply(AlbumInfo input) {
            if (AlbumInfoPredicates.populated(propertyKey).apply(input)) {
                Iterable<T> propVal = AlbumInfoFunctions.property(propertyKey).apply(input);
                return ImmutableList.copyOf(
                        Iterables.filter(Lists.transform(ImmutableList.copyOf(propVal), finalFunc),
                                StringPredicates.nonBlankString()));
            }
            return ImmutableList.of();
        }
    }

    /**
     * Yields the property's value when populated, so each release gives exactly one boolean
     * result.
     */
    private static class BooleanValueExtractor<T> implements ValueExtractor<Boolean> {
        private final PropertyKey<Boolean> propertyKey;

        private BooleanValueExtractor(PropertyKey<Boolean> propertyKey) {
            this.propertyKey = propertyKey;
        }

        @Override
        public List<Boolean> apply(AlbumInfo input) {
            if (AlbumInfoPredicates.populated(propertyKey).apply(input)) {
                return ImmutableList.copyOf(
                        ImmutableList.of(AlbumInfoFunctions.property(propertyKey).apply(input)));
            }
            // A missing flag counts as false and carries the release's score like any other value.
            return ImmutableList.of(false);
        }
    }

    private final LookupService<ReleaseDescription, ? extends AlbumInfo> ls;

    /**
     * Builds the two extractors that read a plain property key; string values pass through
     * unchanged.
     */
    private static final class StringValueExtractors {
        public static StringValueExtractor<?> forString(PropertyKey<String> propertyKey) {
            return new StringValueExtractor<String>(Functions.<String>identity(), propertyKey);
        }
        public static BooleanValueExtractor<?> forBoolean(PropertyKey<Boolean> propertyKey) {
            return new BooleanValueExtractor<Boolean>(propertyKey);
        }
    }

    /**
     * Keys are matched by equality, so a requested key must equal one built here, for example by
     * TagSourceKeys with the same tag. Each extractor's value type must match its key's T, since
     * extractResults casts without a check.
     */
    static final Map<TagSourceKey<?>, ValueExtractor<?>> tagToKeyMap =
            ImmutableMap.<TagSourceKey<?>, ValueExtractor<?>>builder()
                    .put(TagSourceKeys.forStringTag(CommonTags.ALBUM_NAME),
                            StringValueExtractors.forString(AlbumInfo.NAME))
                    .put(TagSourceKeys.forStringTag(CommonTags.YEAR),
                            StringValueExtractors.forString(AlbumInfo.YEAR))
                    .put(TagSourceKeys.forStringTag(CommonTags.GENRE),
                            new HeadListValueExtractor<String>(Functions.<String>identity(), AlbumInfo.GENRE))
                    .put(TagSourceKeys.forStringTag(CommonTags.ALBUM_ARTIST),
                            StringValueExtractors.forString(AlbumInfo.ARTIST_NAME))
                    .put(TagSourceKeys.forStringTag(CommonTags.COMPOSER),
                            StringValueExtractors.forString(AlbumInfo.COMPOSER))
                    .put(TagSourceKeys.forStringTag(CommonTags.RECORD_LABEL),
                            new OptionalValueExtractor<String>(Functions.<String>identity(), AlbumInfo.LABEL))
                    .put(TagSourceKeys.forBooleanTag(CommonTags.COMPILATION),
                            StringValueExtractors.forBoolean(AlbumInfo.COMPILATION))
                    .put(TagSourceKeys.tracks(), TrackExtractor.INSTANCE)
                    .build();

    public LookupServiceTagSource(LookupService<ReleaseDescription, ? extends AlbumInfo> ls) {
        this.ls = ls;
    }

    @Override
    public <T> Iterable<TagResult<T>> getExpected(Album album, TagSourceKey<T> key) {

        // Each call runs a new lookup, and the linked releases are collected to a list at once, so
        // the returned stream is consumed before any extraction.
        LookupResult<? extends AlbumInfo> lookupResult = ls.lookup(ReleaseDescriptions.justAlbum(album));

        Iterable<? extends AlbumInfo> results = lookupResult.getLinkedReleases().collect(java.util.stream.Collectors.toList());

        return extractResults(key, results);
    }

    private <T> Iterable<TagResult<T>> extractResults(final TagSourceKey<T> key,
                                                      final Iterable<? extends AlbumInfo> results) {

        // The unchecked cast relies on the table pairing each key with an extractor of the same
        // value type.
        @SuppressWarnings("unchecked")
        ValueExtractor<T> extractorOpt = (ValueExtractor<T>) tagToKeyMap.get(key);

        // An unknown key yields an empty list rather than null.
        return Optional.fromNullable(extractorOpt).transform(new Function<ValueExtractor<T>, Iterable<TagResult<T>>>() {
            @Override
            public Iterable<TagResult<T>> apply(final ValueExtractor<T> extractor) {
                // Copying into an ImmutableSet runs extraction eagerly and drops results equal in
                // both value and score, keeping first-seen order; two releases naming the album
                // Blue at score 0.9 give one result, at 0.9 and 0.8 they give two.
                return ImmutableSet.copyOf(Iterables.concat(Iterables.transform(results,
                        new Function<AlbumInfo, List<TagResult<T>>>() {
                            @Override
                            public List<TagResult<T>> apply(AlbumInfo albumInfo) {
                                List<T> value = extractor.apply(albumInfo);
                                // Every value from one release shares that release's score.
                                return Lists.transform(value, TagResults.<T>maybe(albumInfo.getScore()));
                            }
                        })));
            }
        }).or(ImmutableList.<TagResult<T>>of());
    }

}
