/*
 * Builds per-tag evaluators that turn a SyncAssessmentInput (an album plus its platform) into a
 * TagCompliance by comparing the tag values stored on the album's tracks with values a TagSource
 * expects. newEvaluator picks a factory from a fixed tag-to-factory map. Album-wide tags run
 * through RawPropertyEvaluator subclasses, which first check whether the tracks disagree with each
 * other and otherwise hand a scorer and an expected-value lookup to a SyncStrategy. Track-level
 * tags (name, number, disc number) run through TracksEvaluatorIdentifiedByTrackCorrelation, which
 * matches each local track to a source track and scores it with ValueScorers. Suggestion lookups
 * are built as serializable lambdas so LazyLookup can run them later.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.DiscNumberArtifactParsers;
import com.talvolor.bliss.model.MusicTagUtils;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.model.TrackPredicates;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.music.info.tagsource.impl.LocalAlbumTagSourceHeuristics;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultFunctions;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultPredicates;
import com.talvolor.bliss.music.info.tagsource.impl.TagResultStreamTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.TagResults;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTrack;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.PolicyDescriptions;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicyContext;
import com.talvolor.bliss.music.policy.tagsync.model.AggregatedFacadeTagCompliance;
import com.talvolor.bliss.music.policy.tagsync.model.TagCompliance;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncStrategy.GetExpectedProperties;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncStrategy.SyncScorer;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.google.base.OptionalFunctions;
import com.talvolor.google.base.OptionalPredicates;
import com.talvolor.google.base.Optionals;
import com.talvolor.google.collections.Multisets;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.lang.Ints;
import com.talvolor.util.Option;
import com.talvolor.util.UriUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

/**
 *
 * Evaluates the correctness of a tag returning a correctness map
 *
 */
public class CorrectnessEvaluators {

    /**
     * A tag missing from tagBasedEvaluator gives an absent Optional here, so an unsupported tag
     * ends in IllegalArgumentException rather than a null evaluator. Each call makes a new
     * evaluator bound to this config and tag-source function.
     */
    public static Function<SyncAssessmentInput, TagCompliance> newEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
        Optional<FunctionFactory> functionFactory = Optional.fromNullable(tagBasedEvaluator.get(tagConfig.tag));
        if (!functionFactory.isPresent()) {
            throw new IllegalArgumentException("Couldn't find evaluator for " + tagConfig.tag);
        }
        return functionFactory.get().createEvaluator(tagConfig, tagSource);
    }

    /**
     * Factory for tags compared as plain strings, with the configured sync options applied to both
     * sides before any equality check.
     */
    private static class PlainStringFunctionFactory implements FunctionFactory {

        @Override
        public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            return new StringEvaluator(tagConfig, tagSource);
        }
    }

    /**
     * Factory for flag-like tags whose stored text must be read as true or false before it is
     * compared.
     */
    private static class BooleanFunctionFactory implements FunctionFactory {

        @Override
        public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            return new BooleanEvaluator(tagConfig, tagSource);
        }
    }

    /**
     * One stateless instance is shared by several map entries. It must be declared above
     * tagBasedEvaluator: static fields initialise in textual order, and a null value here would
     * make the ImmutableMap builder throw.
     */
    private static final PlainStringFunctionFactory RAW_PROPERTY = new PlainStringFunctionFactory();

    /**
     * Each implementation returns a fresh Function bound to one tag configuration and to the
     * platform-to-TagSource function, so evaluators hold no state shared across tags.
     */
    private interface FunctionFactory {

        Function<SyncAssessmentInput, TagCompliance> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource);
    }

    /**
     * Factory for release-year style tags, which match on the parsed year rather than only on the
     * exact text.
     */
    private static class DateFunctionFactory implements FunctionFactory {

        @Override
        public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            return new DateEvaluator(tagConfig, tagSource);
        }
    }

    /**
     * Like RAW_PROPERTY, DATE and BOOLEAN must be initialised before tagBasedEvaluator reads them
     * during its own static initialisation.
     */
    private static final DateFunctionFactory DATE = new DateFunctionFactory();
    private static final BooleanFunctionFactory BOOLEAN = new BooleanFunctionFactory();

    /**
     * The set of supported tags. Name, artist, composer and label share the string evaluator, year
     * uses dates, compilation uses booleans, and album artist and genre get their own evaluators.
     * Disc number, track name and track number are judged track by track. A tag left out here
     * makes newEvaluator throw.
     */
    private static final Map<Tag, FunctionFactory> tagBasedEvaluator = ImmutableMap.<Tag, FunctionFactory>builder()
            .put(CommonTags.ALBUM_NAME, RAW_PROPERTY)
            .put(CommonTags.ALBUM_ARTIST, new FunctionFactory() {
                @Override
                public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
                    return new AlbumArtistEvaluator(tagConfig, tagSource);
                }
            })
            .put(CommonTags.ARTIST, RAW_PROPERTY)
            .put(CommonTags.COMPOSER, RAW_PROPERTY)
            .put(CommonTags.RECORD_LABEL, RAW_PROPERTY)
            .put(CommonTags.YEAR, DATE)
            .put(CommonTags.GENRE, new FunctionFactory() {
                @Override
                public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
                    return new GenreEvaluator(tagConfig, tagSource);
                }
            })
            .put(CommonTags.COMPILATION, BOOLEAN)
            .put(CommonTags.DISC_NUMBER, new FunctionFactory() {
                @Override
                public Function<SyncAssessmentInput, TagCompliance> createEvaluator(final TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
                    return new DiscNumberEvaluator(tagConfig, tagSource);
                }
            })
            .put(CommonTags.TRACK_NAME, new FunctionFactory() {
                @Override
                public Function<SyncAssessmentInput, TagCompliance> createEvaluator(TagPolicyConfiguration tagPolicyConfiguration, Function<? super Platform, ? extends TagSource> tagSource) {
                    return new TrackNameEvaluator(tagPolicyConfiguration, tagSource);
                }
            })
            .put(CommonTags.TRACK_NUMBER, new FunctionFactory() {
                @Override
                public Function<SyncAssessmentInput, TagCompliance> createEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
                    return new TrackNumberEvaluator(tagConfig, tagSource);
                }
            })
            .build();

    /**
     * Boolean properties are odd in that they are stored as '1' or 'numbers' which are out of sync with the expected properties.
     *
     * Thus we need a true bit of logic here looking at how each tag source appraised the populated property
     */
    private static class BooleanEvaluator extends AlwaysSyncProperty<Boolean> {

        public BooleanEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        /**
         * Uses the boolean-specific part creator so that responses are framed for a flag rather
         * than free text. Suggestions still come from the supplied lazy lookup.
         */
        @Override
        protected SyncCompliancePartCreator compliancePartCreator(SyncAssessmentInput input, LazyLookup suggestionsSupplier) {
            return SyncCompliancePartCreator.Creators.booleanFieldLazyResponses().withLazyResponseLookup(suggestionsSupplier);
        }

        /**
         * Reads every stored string for the tag as a flag. "true" in any case and "1" give true,
         * while "0", "false" or "yes" give false. Iterables.transform is a lazy view, so parsing
         * reruns each time the values are iterated.
         */
        @Override
        protected Map<Track, Optional<Iterable<Boolean>>> getCurrentProperties(final Album album, final Tag tag) {
            Map<Track, Optional<Iterable<Boolean>>> returnVal = new HashMap<>();
            for (Track track : album.getTracks()) {
                Iterable<Boolean> props = Iterables.transform(track.getProperties(tag), new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String input) {
                        // some are true/false and some are numeric '1' - need to handle both
                        return Boolean.parseBoolean(input) || input.equals("1");
                    }
                });
                // Optionals.absentIfEmpty decides whether the track counts as having a value.
                // Absent entries are what the later steps treat as missing tracks.
                returnVal.put(track, Optionals.absentIfEmpty(props));
            }
            return returnVal;
        }

        @Override
        protected TagSourceKey<Boolean> getTagSourceKey() {
            // The key is typed as Boolean, so source results come back already as flags and
            // compare directly with the parsed local values.
            return TagSourceKeys.forBooleanTag(getTagConfig().tag);
        }

        /**
         * A source value of false counts as a match when no track has a value. An unset
         * compilation flag therefore agrees with a source saying false. Otherwise the candidate
         * must equal one of the current values. With no local values and a source saying true, the
         * inherited scorer finds no match and AlwaysSyncProperty scores 0.
         */
        @Override
        protected com.google.common.base.Predicate<? super TagResult<Boolean>> findLocalMatch(final Iterable<Boolean> currentAlbumTagValues) {
            return new com.google.common.base.Predicate<TagResult<Boolean>>() {
                @Override
                public boolean apply(final TagResult<Boolean> input) {
                    if (!input.getValue() && Iterables.isEmpty(currentAlbumTagValues)) {
                        // set to false is not really true but since we expect all allbum correctness questions to be for what we are expecting to see, so
                        // this is logical
                        return true;
                    }
                    return TagResultPredicates.valueEqualsAny(currentAlbumTagValues).apply(input);
                }
            };
        }
    }

    /**
     * Base for string tags that read raw per-track strings. Its tag source key is string typed.
     */
    abstract static class SyncedNonExtantStringProperty extends SyncedNonExtantProperty<String> {

        public SyncedNonExtantStringProperty(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        @Override
        protected Map<Track, Optional<Iterable<String>>> getCurrentProperties(Album album, Tag tag) {
            return loadPropertiesByTrack(album, tag);
        }

        /**
         * One map entry per track returned by the album. A track with no stored values gets the
         * result of absentIfEmpty, which later counts as a missing track. The map is a HashMap
         * keyed by Track, so its iteration order is not the album's order.
         */
        protected static Map<Track, Optional<Iterable<String>>> loadPropertiesByTrack(Album album, Tag tag) {
            Map<Track, Optional<Iterable<String>>> returnVal = new HashMap<>();
            for (Track track : album.getTracks()) {
                returnVal.put(track, Optionals.absentIfEmpty(track.getProperties(tag)));
            }
            return returnVal;
        }

        @Override
        protected TagSourceKey<String> getTagSourceKey() {
            // String-typed key for the configured tag, used by the expected-value lookups in
            // RawPropertyEvaluator.
            return TagSourceKeys.forStringTag(getTagConfig().tag);
        }

    }

    /**
     * For many string properties, where they all happen to agree then it is a simple matter of working out what the discrepancy is For the local match we should consider all matches against all tags.
     */
    static class StringEvaluator extends SyncedNonExtantStringProperty {

        public StringEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        /**
         * Normalises the candidate and each current value with the sync options and returns true
         * at the first equal pair. An album with no values never matches. Renormalising the
         * candidate on each loop pass gives the same string, since lowercasing and stripping are
         * idempotent. Example with both options set: "The Beatles!" and "the beatles" both become
         * "thebeatles" and match.
         */
        @Override
        protected com.google.common.base.Predicate<? super TagResult<String>> findLocalMatch(final Iterable<String> currentAlbumTagValues) {
            return new com.google.common.base.Predicate<TagResult<String>>() {
                @Override
                public boolean apply(final TagResult<String> input) {
                    String candidateValue = input.getValue();
                    for (String currentValue : currentAlbumTagValues) {
                        currentValue = forSyncOptions(currentValue, getTagConfig().syncOptions);
                        candidateValue = forSyncOptions(candidateValue, getTagConfig().syncOptions);
                        if (candidateValue.equals(currentValue)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }

        /**
         * Scores each current value 1.0 if it equals the normalised candidate, and 0 otherwise or
         * when the source gave no value. The maximum is then taken. When the album has no current
         * values the stream is empty and the score is 1.0. Example: current ["Abbey Road", "Let It
         * Be"] with candidate "abbey road" under IGNORE_CAPITALISATION scores [1, 0] and returns
         * 1.0.
         */
        @Override
        protected SyncScorer<String> scorer(final Iterable<String> currentAlbumTagValues) {
            return assumePresentTagResults(tr -> {
                java.util.Optional<SyncScore<String>> currentValuesScored = StreamSupport.stream(currentAlbumTagValues.spliterator(), false).map(s -> {
                    s = forSyncOptions(s, getTagConfig().syncOptions);
                    if (!tr.getValue().isPresent()) {
                        return createSyncScore(0);
                    }
                    String candidateValue = forSyncOptions(tr.getValue().get(), getTagConfig().syncOptions);
                    if (candidateValue.equals(s)) {
                        return SyncScore.albumTagScore(1.0);
                    }
                    return createSyncScore(0);
                }).max(Comparator.comparingDouble(SyncScore::getScore));
                return currentValuesScored.orElseGet(() -> createSyncScore(1.0));
            });
        }
    }
    /**
     * Matches every character that is not a Java letter or digit, so spaces are removed along with
     * punctuation.
     */
    private static final CharMatcher IGNORE_PUNCTUATION = CharMatcher
        .javaLetterOrDigit().negate();

    /**
     * Lowercases first, then strips. The order does not change the result, since stripping only
     * removes non-letters and non-digits. A value made only of such characters, such as "!!!", is
     * kept as it is rather than stripped. As a result "!!!" and "???" stay distinct instead of
     * collapsing to the same stripped text.
     */
    private static String forSyncOptions(String currentValue, Set<TagPolicyConfiguration.SyncOption> syncOptions) {
        String workingVal = currentValue;
        if (syncOptions.contains(TagPolicyConfiguration.SyncOption.IGNORE_CAPITALISATION)) {
            workingVal = workingVal.toLowerCase();
        }
        if (syncOptions.contains(TagPolicyConfiguration.SyncOption.IGNORE_PUNCTUATION)) {
            workingVal = IGNORE_PUNCTUATION.matchesAllOf(workingVal) ? workingVal : IGNORE_PUNCTUATION.removeFrom(workingVal);
        }
        return workingVal;
    }

    private static class DateEvaluator extends SyncedNonExtantStringProperty {

        /**
         * Logs each format that fails to parse during year parsing.
         */
        private static final Logger LOG = Logger.getLogger(DateEvaluator.class);
        /**
         * Tried in order, and the first one that parses the whole text wins. "1999-07" fails
         * "yyyy" (text left over) and "yyyy-MM-dd", then succeeds with "yyyy-MM" and yields
         * "1999".
         */
        private static final List<DateTimeFormatter> PARSERS = ImmutableList.of(
                DateTimeFormatter.ofPattern("yyyy"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                DateTimeFormatter.ofPattern("yyyy-MM")
        );

        public DateEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        /**
         * Matches on exact equality, or on year equality in either direction: the candidate parsed
         * to a year against a raw current value, or the current value parsed against the raw
         * candidate. Candidate "1999-07-01" matches current "1999", and candidate "1999" matches
         * current "1999-07-01". Two full dates "1999-07-01" and "1999-03-02" do not match, because
         * one side is always compared unparsed.
         */
        @Override
        protected com.google.common.base.Predicate<? super TagResult<String>> findLocalMatch(final Iterable<String> currentAlbumTagValues) {
            return Predicates.<TagResult<String>>or(TagResultPredicates.valueEqualsAny(currentAlbumTagValues), new com.google.common.base.Predicate<TagResult<String>>() {
                @Override
                public boolean apply(final TagResult<String> input) {
                    String candidateDate = input.getValue();
                    for (String currentYear : currentAlbumTagValues) {
                        if (parseComparingYear(candidateDate, currentYear)) {
                            return true;
                        }
                        if (parseComparingYear(currentYear, candidateDate)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Parses only the first argument. The comparison side is trimmed but not parsed. An
         * unparseable subject gives false rather than an exception.
         */
        private boolean parseComparingYear(String parseSubject, String comparison) {
            return SerializationHelper.parseYear(parseSubject)
                    .map(y -> y.trim().equals(comparison.trim()))
                    .orElse(false);
        }

        /**
         * A present candidate scores 1 if it is one of the current values or is year-equivalent to
         * one, using the same two-way check as findLocalMatch, and 0 otherwise. An absent
         * candidate scores 1 only when the album has no values at all, since then there is nothing
         * to contradict.
         */
        @Override
        protected SyncScorer<String> scorer(final Iterable<String> currentAlbumTagValues) {
            return assumePresentTagResults(tr ->
                    tr.getValue().transform(value -> {
                        String candidateDate = value;
                        if (Iterables.contains(currentAlbumTagValues, candidateDate)) {
                            return createSyncScore(1.0);
                        }
                        for (String currentYear : currentAlbumTagValues) {
                            if (parseComparingYear(candidateDate, currentYear)) {
                                return createSyncScore(1);
                            }
                            if (parseComparingYear(currentYear, candidateDate)) {
                                return createSyncScore(1);
                            }
                        }
                        return createSyncScore(0);
                    }).or(() -> Iterables.isEmpty(currentAlbumTagValues) ? createSyncScore(1) : createSyncScore(0))

            );
        }

        /**
         * Gives the date part creator the same year parser used for matching, so its responses
         * reduce dates to years in the same way.
         */
        @Override
        protected SyncCompliancePartCreator compliancePartCreator(SyncAssessmentInput input, LazyLookup suggestionsSupplier) {
            return SyncCompliancePartCreator.Creators.dateFieldLazyResponses(SerializationHelper.parseYear()).withLazyResponseLookup(suggestionsSupplier);
        }

        /**
         * Serializable so that the year-parsing function handed to the part creator can travel
         * with serialized lookups.
         */
        private static class SerializationHelper implements Serializable {

            /**
             * Adapts the static parser to the part creator's DateToYearFunction type.
             */
            static SyncCompliancePartCreator.DateFieldSyncCompliancePartCreator.DateToYearFunction parseYear() {
                return yearString -> parseYear(yearString);
            }

            /**
             * Tries each format and returns the first success. After all formats fail it returns
             * empty, and every failed attempt is logged at info level, even when a later format
             * succeeds.
             */
            private static java.util.Optional<String> parseYear(String parseSubject) {
                for (DateTimeFormatter parser : PARSERS) {
                    try {
                        Year date = Year.parse(parseSubject, parser);
                        // The year is rendered as its plain decimal value. "2005-11-20" becomes
                        // "2005".
                        String year = "" + date.getValue();
                        return java.util.Optional.of(year);
                    } catch (DateTimeParseException e) {
                        LOG.info("Problem parsing " + parseSubject + " will ignore", e);
                    }
                }
                return java.util.Optional.empty();
            }
        }
    }

    /**
     * Synced but non-extant
     */
    private static abstract class SyncedNonExtantProperty<T> extends RawPropertyEvaluator<T> {

        /**
         * Adds no behaviour of its own. Subclasses keep RawPropertyEvaluator.apply, which checks
         * for disagreement between tracks before consulting the source, and the non-optional
         * strategy.
         */
        public SyncedNonExtantProperty(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }
    }

    /**
     * These always sync froms sources (even when they exist)
     */
    private static abstract class AlwaysSyncProperty<T> extends RawPropertyEvaluator<T> {

        /**
         * Base for evaluators that always compare against the source, without the check for
         * disagreement between tracks.
         */
        public AlwaysSyncProperty(TagPolicyConfiguration tagPolicyConfiguration, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagPolicyConfiguration, tagSource);
        }

        /**
         * Skips assessCurrentValues, so tracks holding different values are not reported one by
         * one. The album goes straight to comparison with expected properties.
         */
        @Override
        public TagCompliance apply(SyncAssessmentInput input) {
            return compareWithExpectedProperties(input, getCurrentProperties(input.album, getTag()));
        }

        /**
         * Uses the optional-fields strategy instead of the non-optional one, with the same
         * precomputed per-track values and scorer.
         */
        @Override
        protected SyncStrategy<T> createSyncStrategy(SyncAssessmentInput input, Map<Track, Optional<Iterable<T>>> currentAlbumTagValues, GetExpectedProperties<T> getExpectedProperties, SyncScorer<T> scorer, List<T> currentValues) {
            return SyncStrategy.Strategies.optionalFields(getTagConfig(), album -> currentAlbumTagValues, getExpectedProperties, scorer, compliancePartCreator(input, currentValues));
        }

        /**
         * A candidate that does not match scores 0 even when the album has no values. The base
         * class would give 1 in that case, so a missing flag with a source value of true is
         * reported here.
         */
        @Override
        protected java.util.function.Supplier<? extends SyncScore<T>> ifTagResultDoesntMatch(Iterable<T> currentAlbumTagValues) {
            return () -> createSyncScore(0);
        }

    }

    /**
     * Base for album-wide tags. apply loads the current values per track, reports disagreement
     * between tracks if there is any, and otherwise compares with expected values from the tag
     * source through a SyncStrategy. Subclasses supply the value loading and the source key, and
     * may replace matching, scoring and part creation.
     */
    static abstract class RawPropertyEvaluator<T> extends LookupServiceEvaluator implements Function<SyncAssessmentInput, TagCompliance> {

        /**
         * Holds the tag, required flag, linked-release setting and sync options that every
         * decision below reads.
         */
        private final TagPolicyConfiguration tagConfig;

        public RawPropertyEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagSource);
            this.tagConfig = tagConfig;
        }

        /**
         * Values are loaded with the configured tag, then judged for consistency before any source
         * lookup.
         */
        @Override
        public TagCompliance apply(SyncAssessmentInput input) {
            Map<Track, Optional<Iterable<T>>> currentAlbumTagValues = getCurrentProperties(input.album, getTag());

            return assessCurrentValues(input, currentAlbumTagValues);
        }

        protected abstract Map<Track, Optional<Iterable<T>>> getCurrentProperties(Album album, Tag tag);

        /**
         * Counts every value of every track, with one absent entry for each track that has none.
         * Example: tracks "A", "A" and an empty track give {A×2, absent×1}. That is two distinct
         * entries, so the disagreement branch runs with "A" as the top-voted value. If all tracks
         * hold only "A", or all are empty, there is one entry and the album is compared with
         * expected properties.
         */
        protected TagCompliance assessCurrentValues(final SyncAssessmentInput input, final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues) {
            Multiset<Optional<T>> distinctValues = ImmutableMultiset.copyOf(currentAlbumTagValues.values().stream().flatMap(o -> {
                Optional<Stream<Optional<T>>> transform = o.transform(values -> StreamSupport.stream(values.spliterator(), false).map(Optional::of));
                Stream<Optional<T>> or = transform.or(Stream.of(Optional.<T>absent()));
                return or;
            }).collect(Collectors.toList()));
            // Only present values can be top-voted, so a majority of empty tracks never becomes a
            // suggestion.
            Multiset<Optional<T>> topVotedCurrentValues = Multisets.getTopVotedEntries(ImmutableMultiset.copyOf(
                distinctValues.stream().filter(Optional::isPresent).collect(Collectors.toList())));
            // Any mix counts as disagreement, including some tracks set and some empty, or one
            // track holding two different values.
            if (distinctValues.entrySet().size() > 1) {

                // Wraps each top-voted local value as a definite TagResult whose source URI is
                // built from "local" and the album name. These results serve as suggestions for
                // the tracks that differ.
                List<TagResult<Optional<T>>> existingTagsAsResults = topVotedCurrentValues.stream().map(
                    TagResults.definite(UriUtils.createAndEncodeQuietly("local", "/" + input.album.getName())))
                    .collect(Collectors.toList());
                Stream<Map.Entry<Track, Optional<Iterable<T>>>> tracksToCorrectWithCurrentValues = currentAlbumTagValues.entrySet().stream();
                // When the tag is required and not linked-release synced, only empty tracks are
                // reported. Tracks with a differing value are left alone.
                if (onlyRequired()) {
                    // we only update missing tracks not mismatching
                    tracksToCorrectWithCurrentValues = tracksToCorrectWithCurrentValues.filter(e -> !e.getValue().isPresent());
                }
                // Keeps empty tracks, and tracks holding at least one value that is not top-voted.
                // A track with ["A", "B"] where "A" is top-voted is kept because of "B". A track
                // with just ["A"] is dropped.
                Predicate<? super Map.Entry<Track, Optional<Iterable<T>>>> ignoreTagsWhichAreAlreadyTopVoted = e -> {
                    Function<? super Iterable<T>, Boolean> valueIsNotCurrentTopVoted = values ->
                        StreamSupport.stream(values.spliterator(), false).anyMatch(value -> !topVotedCurrentValues.contains(Optional.of(value)));
                    return e.getValue().transform(valueIsNotCurrentTopVoted).or(true);
                };
                List<TagCompliance> parts = tracksToCorrectWithCurrentValues.filter(ignoreTagsWhichAreAlreadyTopVoted)
                    .map(trackToCurrentNotTopVotedValues -> {
                        // Tracks with a value get an inaccurate part, with explicit suggestions
                        // taken from the top-voted local values and a lazy lookup against the tag
                        // source. Empty tracks get a missing part whose lazy lookup yields only
                        // the top-voted local values.
                        if (trackToCurrentNotTopVotedValues.getValue().isPresent()) {
                            return compliancePartCreator(input,
                                lazyLookupSuggestionsSupplier(input, currentValues(currentAlbumTagValues)),
                                trackToCurrentNotTopVotedValues
                            ).inaccurate(tagConfig.tag, input.album,
                                com.talvolor.bliss.music.policy.tagsync.sync.CorrectnessEvaluators.createSuggestions(
                                    com.talvolor.bliss.music.policy.tagsync.sync.CorrectnessEvaluators.suggestions(existingTagsAsResults)), ImmutableList.of(trackToCurrentNotTopVotedValues.getKey()));
                        } else {
                            return compliancePartCreator(input, LazyLookup.lazyLookup(SerializationHelpers.tagResultsAsStream(existingTagsAsResults))).missing(tagConfig.tag, input, ImmutableList.of(trackToCurrentNotTopVotedValues.getKey()));
                        }
                    }).collect(Collectors.toList());
                // The parts list can be empty, for example when only empty tracks are reported and
                // every track has a value. The response holder label is built from the tag's
                // friendly name, lowercased and followed by "s".
                return AggregatedFacadeTagCompliance.withRespHolderCreator(TagSyncPolicy.createSource(calculatePolicyDescriptionDescriptorFromTagConfig(tagConfig)), parts, tagConfig.tag, ResponseHolders.aggregated("Fix " + Tags.toFriendlyName(tagConfig.tag).toLowerCase() + "s"));
            }
            return compareWithExpectedProperties(input, currentAlbumTagValues);
        }

        /**
         * Hook that also receives the track and its values. The default ignores them, so
         * subclasses can tailor the part to the track.
         */
        protected SyncCompliancePartCreator compliancePartCreator(final SyncAssessmentInput input, LazyLookup suggestionsSupplier, Map.Entry<Track, Optional<Iterable<T>>> trackToCurrentNotTopVotedValues) {
            return compliancePartCreator(input, suggestionsSupplier);
        }

        /**
         * True when the tag is required and linked-release sync is not SYNCED. In that case only
         * missing values matter.
         */
        private boolean onlyRequired() {
            return tagConfig.required && tagConfig.linkedReleaseSync != TagPolicyConfiguration.LinkedReleaseSync.SYNCED;
        }

        /**
         * Builds a lookup against the tag source from the given values, then a part creator. An
         * empty value list switches the lookup to the local-album heuristics when the tag is
         * required.
         */
        protected SyncCompliancePartCreator compliancePartCreator(final SyncAssessmentInput input, Iterable<T> currentAlbumTagValues) {
            LazyLookup suggestionsSupplier = lazyLookupSuggestionsSupplier(input, currentAlbumTagValues);
            return compliancePartCreator(input, suggestionsSupplier);
        }

        /**
         * Here "has values" means at least one value exists anywhere.
         * compareWithExpectedProperties instead requires every track to have one.
         */
        private LazyLookup lazyLookupSuggestionsSupplier(SyncAssessmentInput input, Iterable<T> currentAlbumTagValues) {
            Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> getExpectedProperties = SerializationHelpers.populateTagResultAndTagValueAsOptional(getGetExpectedProperties(!Iterables.isEmpty(currentAlbumTagValues)));
            LazyLookup suggestionsSupplier = LazyLookup.lazyLookup(getExpectedProperties);
            return suggestionsSupplier;
        }

        /**
         * With no values and a required tag, source results pass through
         * LocalAlbumTagSourceHeuristics so local album data can feed the expectation. Otherwise
         * the source's expected values are used as they are.
         */
        protected Function<TagSyncPolicyContext, Stream<TagResult<T>>> getGetExpectedProperties(boolean hasValues) {
            return (!hasValues) && getTagConfig().required ? SerializationHelpers.expectedPropertiesWithLocalAlbumValuesFor(getTagSourceKey()) :
                    SerializationHelpers.expectedPropertiesFor(getTagSourceKey());
        }

        protected abstract TagSourceKey<T> getTagSourceKey();

        /**
         * Default creator for ordinary fields. Boolean and date evaluators replace it.
         */
        protected SyncCompliancePartCreator compliancePartCreator(final SyncAssessmentInput input, LazyLookup suggestionsSupplier) {
            return SyncCompliancePartCreator.Creators.standardFieldLazyResponses().withLazyResponseLookup(suggestionsSupplier);
        }

        /**
         * Builds the strategy through the overridable createSyncStrategy and runs it on the input.
         */
        protected TagCompliance assessWithStrategy(final SyncAssessmentInput input, final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues, final GetExpectedProperties<T> getExpectedProperties, boolean hasValues, final SyncScorer<T> scorer, final List<T> currentValues) {
            SyncStrategy<T> syncStrategy = createSyncStrategy(input, currentAlbumTagValues, getExpectedProperties, scorer, currentValues);

            return syncStrategy.assess(input);
        }

        /**
         * The album function ignores its argument and always returns the map computed before the
         * strategy was built. The strategy therefore judges the values as loaded at apply time.
         */
        protected SyncStrategy<T> createSyncStrategy(final SyncAssessmentInput input, final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues, final GetExpectedProperties<T> getExpectedProperties, final SyncScorer<T> scorer, final List<T> currentValues) {
            return SyncStrategy.Strategies.nonOptionalFields(tagConfig, album -> currentAlbumTagValues, getExpectedProperties, scorer, compliancePartCreator(input, currentValues));
        }

        /**
         * Example: ten tracks with nine values gives hasValues false, so a required tag uses the
         * local-album heuristics. An album with no tracks gives true, because Iterables.all holds
         * on an empty collection. The expected-value function builds a fresh context from the
         * strategy's album, the platform's tag source and the platform on every call.
         */
        protected TagCompliance compareWithExpectedProperties(final SyncAssessmentInput input, final Map<Track, Optional<Iterable<T>>> currentAlbumTagValues) {
            boolean hasValues = Iterables.all(currentAlbumTagValues.values(), OptionalPredicates.IS_PRESENT);
            Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> getExpectedProperties = SerializationHelpers.populateTagResultAndTagValueAsOptional(getGetExpectedProperties(hasValues));
            List<T> currentValues = currentValues(currentAlbumTagValues);
            SyncStrategy.SyncScorer<T> scorer = scorer(currentValues);

            TagCompliance tagCompliance = assessWithStrategy(input, currentAlbumTagValues,
                album -> getExpectedProperties.apply(TagSyncPolicyContext.builder().withAlbum(album).withTagSource(getTagSource(input.platform)).withPlatform(input.platform).build())

                , hasValues, scorer, currentValues);
            // The single strategy result is wrapped with a descriptor chosen by the required flag,
            // keeping the strategy's response granularity.
            return AggregatedFacadeTagCompliance.preserveResponseGranularity(TagSyncPolicy.createSource(calculatePolicyDescriptionDescriptorFromTagConfig(tagConfig)), ImmutableList.of(tagCompliance), getTag());
        }

        /**
         * Get a list of all the current values for every track
         *
         * @param currentAlbumTagValues for all tracks
         * @return a list of values currently populated
         */
        protected List<T> currentValues(Map<Track, Optional<Iterable<T>>> currentAlbumTagValues) {
            // Skips empty tracks and keeps duplicates. Values from a track stay together, but
            // track order follows the HashMap and is unspecified.
            List<T> currentValues = currentAlbumTagValues.values().stream()
                .flatMap(oVal -> oVal.asSet().stream())
                    .flatMap(v -> StreamSupport.stream(v.spliterator(), false))
                    .collect(Collectors.toList());
            return currentValues;
        }

        /**
         * Default match is equality with any current value. Strings, dates and booleans replace
         * it.
         */
        protected com.google.common.base.Predicate<? super TagResult<T>> findLocalMatch(final Iterable<T> currentAlbumTagValues) {
            return TagResultPredicates.valueEqualsAny(currentAlbumTagValues);
        }

        /**
         * A present candidate that matches scores 1.0. An absent candidate or a mismatch falls
         * through to ifTagResultDoesntMatch. The candidate is re-wrapped with TagResults.maybe so
         * findLocalMatch sees a plain value rather than an Optional.
         */
        protected SyncScorer<T> scorer(final Iterable<T> currentAlbumTagValues) {
            return assumePresentTagResults(tr ->
                    tr.getValue().toJavaUtil().filter(
                            v -> findLocalMatch(currentAlbumTagValues).apply(TagResults.maybe(tr.getSource(), tr.getScore(), v))
                    ).map(v -> createSyncScore(1.0)).orElseGet(ifTagResultDoesntMatch(currentAlbumTagValues))
            );
        }

        /**
         * A mismatch scores 1 if the album has no values, so there is nothing contradicted, and 0
         * otherwise.
         */
        protected java.util.function.Supplier<? extends SyncScore<T>> ifTagResultDoesntMatch(Iterable<T> currentAlbumTagValues) {
            return () -> Iterables.isEmpty(currentAlbumTagValues) ? createSyncScore(1) : createSyncScore(0);
        }

        /**
         * Scores from album-wide evaluators are album-level scores, unlike the track-level scores
         * of the per-track evaluators.
         */
        protected SyncScore<T> createSyncScore(double score) {
            return SyncScore.albumTagScore(score);
        }

        /**
         * Only present results may be scored. Passing an absent one makes Guava's Optional.get
         * throw IllegalStateException.
         */
        protected SyncScorer<T> assumePresentTagResults(Function<TagResult<Optional<T>>, SyncScore<T>> scorer) {
            return optTr -> optTr.transform(scorer).get();
        }

        protected Tag getTag() {
            return tagConfig.tag;
        }

        protected TagPolicyConfiguration getTagConfig() {
            return tagConfig;
        }
    }

    /**
     * Required tags are reported under the Missing descriptor, and all other tags under the Sync
     * descriptor.
     */
    static PolicyDescriptor calculatePolicyDescriptionDescriptorFromTagConfig(TagPolicyConfiguration tagConfig) {
        return tagConfig.required ? PolicyDescriptions.Missing.DESCRIPTOR : PolicyDescriptions.Sync.DESCRIPTOR;
    }

    /**
     * Holds the platform-to-TagSource function. getTagSource applies it on every call, so each
     * assessment asks for the source belonging to its own platform.
     */
    private static abstract class LookupServiceEvaluator {

        private final Function<? super Platform, ? extends TagSource> tagSource;

        public LookupServiceEvaluator(Function<? super Platform, ? extends TagSource> tagSource) {
            this.tagSource = tagSource;
        }

        protected final TagSource getTagSource(Platform platform) {
            return tagSource.apply(platform);
        }
    }

    /**
     * Track titles are scored by similarity after the configured sync options are applied to both
     * sides.
     */
    static class TrackNameEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation {

        public TrackNameEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        @Override
        protected Iterable<? extends ValueScorer<String>> getScorers() {
            return ImmutableList.of(new SyncOptionsTitleScorer(getTagConfig().syncOptions));
        }
    }

    /**
     * Track numbers are scored by numeric equality against the source track's position.
     */
    static class TrackNumberEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation {

        public TrackNumberEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        @Override
        protected Iterable<? extends ValueScorer<String>> getScorers() {
            return ImmutableList.of(TrackNumberScorer.INSTANCE);
        }
    }

    /**
     * Disc numbers are scored against the source track's media number.
     */
    static class DiscNumberEvaluator extends TracksEvaluatorIdentifiedByTrackCorrelation {

        public DiscNumberEvaluator(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagConfig, tagSource);
        }

        @Override
        protected Iterable<? extends ValueScorer<String>> getScorers() {
            return ImmutableList.of(MediaNumberScorer.INSTANCE);
        }

        /**
         * Uses the optional binary-fields strategy instead of the default non-optional one. Track
         * matching and scoring stay the same.
         */
        @Override
        protected SyncStrategy<String> createSyncStrategy(Function<Album, Map<Track, Optional<Iterable<String>>>> currentValues, GetExpectedProperties<String> getExpectedPropertyInsideTrackResult, SyncScorer<String> scorer, SyncCompliancePartCreator partCreator) {
            return SyncStrategy.Strategies.optionalBinaryFields(getTagConfig(), currentValues, getExpectedPropertyInsideTrackResult, scorer, partCreator);
        }
    }

    /**
     * Judges a tag track by track. Each local track is matched to one source track, using a direct
     * correlation, then position, then a unique title, and is scored with the subclass's
     * ValueScorers. A separate SyncStrategy assesses each track, and the results are aggregated.
     */
    static abstract class TracksEvaluatorIdentifiedByTrackCorrelation extends LookupServiceEvaluator implements Function<SyncAssessmentInput, TagCompliance> {

        private final TagPolicyConfiguration tagConfig;

        public TracksEvaluatorIdentifiedByTrackCorrelation(TagPolicyConfiguration tagConfig, Function<? super Platform, ? extends TagSource> tagSource) {
            super(tagSource);
            this.tagConfig = tagConfig;
        }

        protected TagPolicyConfiguration getTagConfig() {
            return tagConfig;
        }

        /**
         * Returns at once the candidate whose correlation equals the track. Otherwise the last
         * candidate in iteration order that passes inspectProperties wins, because bestFoundSoFar
         * is overwritten each time. A candidate correlated to a different track can still be
         * picked by its properties. If no candidate passes, the result is absent.
         */
        static Optional<TagSourceTrack> findTagSourceTrack(Tag tag, final Track track, final TagResult<Iterable<TagSourceTrack>> input, Option<String> albumLevelDiscNumber) {
            Optional<TagSourceTrack> bestFoundSoFar = Optional.absent();
            for (TagSourceTrack candidate : input.getValue()) {
                if (candidate.trackCorrelation().isPresent()) {
                    if (candidate.trackCorrelation().get().equals(track)) {
                        return Optional.of(candidate);
                    }
                    Optional<TagSourceTrack> inspectProperties = inspectProperties(tag, track, input, albumLevelDiscNumber, candidate);
                    if (inspectProperties.isPresent()) {
                        bestFoundSoFar = inspectProperties;
                    }
                } else {
                    Optional<TagSourceTrack> inspectProperties = inspectProperties(tag, track, input, albumLevelDiscNumber, candidate);
                    if (inspectProperties.isPresent()) {
                        bestFoundSoFar = inspectProperties;
                    }
                }
            }
            return bestFoundSoFar;
        }

        /**
         * Iterate over the track properties until you can properly determine a match with the track we are looking for.
         * <p>
         * For positional tags we try the track number alone (when the candidate has no disc number), then the track number+disc number, then the album disc number+track number.
         * <p>
         * If *that* fails (!) we try matching by title. this is the *worst* most dangerous way (as remixes and covers can be identically named often) - which is why we wait until the end.
         *
         * @param tag              The tag type we are interested in
         * @param track            The track
         * @param input            The tag source tracks
         * @param albumLevelDiscNumber The album's disc number
         * @param candidate        The candidate track we are scoring
         * @return the matching tag source track, absent if no track properties match
         */
        private static Optional<TagSourceTrack> inspectProperties(Tag tag, Track track, TagResult<Iterable<TagSourceTrack>> input, Option<String> albumLevelDiscNumber, TagSourceTrack candidate) {

            // Only track and disc number checks use positions. Every other tag, track name
            // included, can match only by title.
            boolean isPositionalCheck = tag.equals(CommonTags.TRACK_NUMBER) ||
                    tag.equals(CommonTags.DISC_NUMBER);
            // if we have no personal disc number but the track number matches then we win!
            if ((isPositionalCheck) &&
                    (!candidate.mediaNumber().isPresent()) && candidate.position().isPresent()) {
                if (TrackPredicates.trackNumIs(candidate.position().get()).apply(track)) {
                    return Optional.of(candidate);
                }
            }
            // if we have a personal disc number and it matches *and* track number then we win!
            if (isPositionalCheck && candidate.mediaNumber().isPresent() &&
                    TrackPredicates.discNumberIs(candidate.mediaNumber().get()).apply(track) &&
                    candidate.position().isPresent() && TrackPredicates.trackNumIs(candidate.position().get()).apply(track)) {
                return Optional.of(candidate);
            }
            // if the album disc number matches the candidate's disc number *and* track number then we win!
            if (isPositionalCheck && candidate.mediaNumber().isPresent() && albumLevelDiscNumber.populated() &&
                    Ints.stripStringToInt(albumLevelDiscNumber.get()) == Ints.stripStringToInt(candidate.mediaNumber().get()) &&
                    candidate.position().isPresent() && TrackPredicates.trackNumIs(candidate.position().get()).apply(track)) {
                return Optional.of(candidate);
            }
            // Title matching needs at least 3 characters, a title that appears once in the source
            // list (ignoring case), and a case-insensitive match with the local title. "Go" never
            // matches this way, and neither does an "Intro" listed twice.
            if (candidate.title().isPresent() && candidate.title().get().length() >= 3
                    && trackNameUnique(candidate.title().get(), input) &&
                    TrackPredicates.trackTitleIsIgnoreCase(candidate.title().get()).apply(track)) {
                // I set this rule here so that we don't ever identify the wrong tracks, if there are two tracks with the same title we are better off not handling it.
                return Optional.of(candidate);
            }
            return Optional.<TagSourceTrack>absent();
        }

        /**
         * Make sure this name only shows up once in the tracklist
         *
         * @param trackName  The track name
         * @param collection The collection
         * @return unique if only one occurrence
         */
        private static boolean trackNameUnique(String trackName, final TagResult<Iterable<TagSourceTrack>> collection) {
            // Returns false at the second case-insensitive occurrence. It is called with a
            // candidate's own title, which always appears in the list at least once.
            Iterable<TagSourceTrack> tracks = collection.getValue();
            boolean found = false;
            for (TagSourceTrack compare : tracks) {
                if (compare.title().isPresent() && compare.title().get().equalsIgnoreCase(trackName)) {
                    if (found) {
                        return false;
                    }
                    found = true;
                }
            }
            return true;
        }

        /**
         * An album with no tracks is reported as synced. A required tag that every track already
         * holds, and that is not linked-release synced, is also reported as synced without
         * consulting the source. Otherwise each track gets its own scorer, value map, part creator
         * and strategy.
         */
        @Override
        public TagCompliance apply(SyncAssessmentInput input) {
            Tag tag = tagConfig.tag;
            Album album = input.album;
            Collection<Track> albumTracks = album.getTracks();
            if (!Iterables.isEmpty(albumTracks)) {
                boolean allTracksHaveValues = Iterables.all(albumTracks, TrackPredicates.hasProperties(tagConfig.tag));
                if (tagConfig.required && allTracksHaveValues && tagConfig.linkedReleaseSync != TagPolicyConfiguration.LinkedReleaseSync.SYNCED) {
                    return SyncedTagCompliancePart.synced(tag, album);
                } else {
                    ImmutableList.Builder<TagCompliance> builder = ImmutableList.builderWithExpectedSize(Iterables.size(albumTracks));
                    for (Track track : albumTracks) {
                        // For each scorer: with local values present, each local value is scored
                        // against the candidate, or 0 if the candidate has no value. With no local
                        // values, the score is 0 if the source has a value and 1 if it has none.
                        // The maximum over all scorers is used, so an empty scorer list throws. A
                        // missing source track gives an extraneous-track score.
                        SyncScorer<String> scorer = optTr -> optTr.transform(tr -> {
                            Double score = StreamSupport.stream(getScorers().spliterator(), false).flatMapToDouble(s -> {
                                Iterable<String> localTrackProperty = s.getLocalTrackProperty(track);
                                return Optional.of(localTrackProperty).toJavaUtil()
                                        .filter(Predicates.not(values -> Iterables.isEmpty(values)))
                                        .map(localVals ->

                                                tr.getValue().transform(value ->
                                                        StreamSupport.stream(localTrackProperty.spliterator(), false).mapToDouble(localVal -> s.score(localVal, value))
                                                ).or(DoubleStream.of(0))
                                        ).orElseGet(() ->
                                                tr.getValue().isPresent() ? DoubleStream.of(0) : DoubleStream.of(1d)
                                        );
                            }).max().orElseThrow(() -> new IllegalStateException("We should have a scorer for each evaluator"));
                            return SyncScore.trackLevel(tr, score);
                        }).or(() -> SyncScore.extraneousTrack());
                        // The map holds only this track and ignores the album argument, so each
                        // strategy sees a single track.
                        Function<Album, Map<Track, Optional<Iterable<String>>>> currentValues = album1 -> ImmutableMap.of(track, getCurrentProperties(track));
                        // Suggestions are computed only when the lookup runs. They repeat the
                        // source-track matching for this track and collect the scorers' source
                        // values.
                        SyncCompliancePartCreator partCreator = SyncCompliancePartCreator.Creators.trackFieldLazyResponses(track).withLazyResponseLookup(LazyLookup.lazyLookupForTrackField(SerializationHelpers.getSuggestions(tagConfig.tag, track, getScorers())));
                        // The expected value for the track is found by matching it against each
                        // source result's track list, through the overridable createSyncStrategy.
                        SyncStrategy<String> syncStrategy = createSyncStrategy(
                                currentValues,
                                SerializationHelpers.getExpectedPropertyInsideTrackResult(tagConfig.tag, track, getScorers(),

                                        getTagSource(input.platform)), scorer, partCreator);
                        builder.add(syncStrategy.assess(input));
                    }
                    // Combines the per-track results, one per album track, under the descriptor
                    // chosen by the required flag.
                    return AggregatedFacadeTagCompliance.aggregatedFacadeCalculateTag(TagSyncPolicy.createSource(calculatePolicyDescriptionDescriptorFromTagConfig(tagConfig)), builder.build());
                }
            }
            return SyncedTagCompliancePart.synced(tag, album);
        }

        /**
         * Default strategy for per-track fields. DiscNumberEvaluator replaces it.
         */
        protected SyncStrategy<String> createSyncStrategy(final Function<Album, Map<Track, Optional<Iterable<String>>>> currentValues, final GetExpectedProperties<String> getExpectedPropertyInsideTrackResult, final SyncScorer<String> scorer, final SyncCompliancePartCreator partCreator) {
            return SyncStrategy.Strategies.nonOptionalFields(getTagConfig(), currentValues, getExpectedPropertyInsideTrackResult, scorer, partCreator);
        }

        /**
         * Concatenates the local values read by every scorer. The result is absent when no scorer
         * finds any value.
         */
        protected Optional<Iterable<String>> getCurrentProperties(final Track track) {
            Iterable<? extends ValueScorer<String>> scorers = getScorers();

            ImmutableList.Builder<String> currentProperties = ImmutableList.builder();
            for (ValueScorer<String> scorer : scorers) {
                currentProperties.addAll(scorer.getLocalTrackProperty(track));
            }
            ImmutableList<String> build = currentProperties.build();

            return build.isEmpty() ? Optional.<Iterable<String>>absent() : Optional.<Iterable<String>>of(build);
        }

        /**
         * Must return at least one scorer, because scoring in apply throws when none exists.
         */
        protected abstract Iterable<? extends ValueScorer<String>> getScorers();
    }

    /**
     * Each lambda is cast to an intersection with Serializable so that Java makes it serializable.
     * For serialization to succeed, the captured values must be serializable too, which is why
     * ValueScorer extends Serializable.
     */
    private static class SerializationHelpers implements Serializable {

        /**
         * Re-wraps each result through TagResults.maybe, keeping its source, score and value, and
         * places it in a present Optional, which is the stream shape the lookups expect.
         */
        static <T> Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> populateTagResultAsOptional(Function<TagSyncPolicyContext, Stream<TagResult<Optional<T>>>> getExpectedProperties) {
            return (Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> & Serializable) it -> getExpectedProperties.apply(it).map(tr -> Optional.of(TagResults.<Optional<T>>maybe(tr.getSource(), tr.getScore(), tr.getValue())));
        }

        /**
         * Same as populateTagResultAsOptional, but it also wraps the raw value with fromNullable,
         * so a null source value becomes absent.
         */
        static <T> Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> populateTagResultAndTagValueAsOptional(Function<TagSyncPolicyContext, Stream<TagResult<T>>> getExpectedProperties) {
            return (Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> & Serializable) (pc) -> getExpectedProperties.apply(pc).map(tr -> Optional.of(TagResults.<Optional<T>>maybe(tr.getSource(), tr.getScore(), Optional.fromNullable(tr.getValue()))));
        }

        /**
         * Ignores the context and streams the fixed list. A new stream is made on each call, so
         * the lookup can be run more than once.
         */
        static <T> Function<TagSyncPolicyContext, Stream<Optional<TagResult<Optional<T>>>>> tagResultsAsStream(final List<TagResult<Optional<T>>> existingTagsAsResults) {
            Function<TagSyncPolicyContext, Stream<TagResult<Optional<T>>>> asStream =
                    (Function<TagSyncPolicyContext, Stream<TagResult<Optional<T>>>> & Serializable) (pc) -> existingTagsAsResults.stream();
            return populateTagResultAsOptional(asStream);
        }

        /**
         * Asks the context's tag source for the expected values of its album under the given key.
         */
        static <T> Function<TagSyncPolicyContext, Stream<TagResult<T>>> expectedPropertiesFor(final TagSourceKey<T> tag) {
            return (Function<TagSyncPolicyContext, Stream<TagResult<T>>> & Serializable) (pc) -> pc.getTagSource().getExpected(pc.getAlbum(), tag);
        }

        /**
         * Runs the source's expected values, with the album, key and platform, through
         * LocalAlbumTagSourceHeuristics before returning them.
         */
        static <T> Function<TagSyncPolicyContext, Stream<TagResult<T>>> expectedPropertiesWithLocalAlbumValuesFor(final TagSourceKey<T> tag) {
            return (Function<TagSyncPolicyContext, Stream<TagResult<T>>> & Serializable) (pc) -> LocalAlbumTagSourceHeuristics.newInstance().apply(
                new TagResultStreamTransformer.TagResultStreamTransformerInput<>(pc.getTagSource().getExpected(pc.getAlbum(), tag), pc.getAlbum(), tag,
                    pc.getPlatform()));
        }

        /**
         * Serializable function that turns the matched per-track expectations into suggestions
         * when given an album and a tag source.
         */
        public static BiFunction<Album, TagSource, Stream<IndividualTagSyncComplianceAssessmentPart.Suggestion>> getSuggestions(final Tag tag, final Track track, final Iterable<? extends ValueScorer<String>> scorers) {
            return (BiFunction<Album, TagSource, Stream<IndividualTagSyncComplianceAssessmentPart.Suggestion>> & Serializable) (Album album, TagSource tagSource) -> LazyLookup.suggestionsForExpected(getExpectedPropertyInsideTrackResult(tag, track, scorers).apply(album, tagSource));
        }

        /**
         * Binds the tag source now and leaves the album to the strategy.
         */
        static <T> SyncStrategy.GetExpectedProperties<String> getExpectedPropertyInsideTrackResult(final Tag tag, final Track track, final Iterable<? extends ValueScorer<String>> scorers, final TagSource tagSource) {
            return album -> getExpectedPropertyInsideTrackResult(tag, track, scorers).apply(album, tagSource);
        }

        /**
         * For each source result listing tracks, finds the source track matching the local track.
         * A match gives one value collected by the scorers, or an absent value if the scorers
         * collect none. No match gives an absent element, which the scorer turns into an
         * extraneous-track score.
         */
        static BiFunction<Album, TagSource, Stream<Optional<TagResult<Optional<String>>>>> getExpectedPropertyInsideTrackResult(final Tag tag, final Track track, final Iterable<? extends ValueScorer<String>> scorers) {
            return (BiFunction<Album, TagSource, Stream<Optional<TagResult<Optional<String>>>>> & Serializable) (Album album, TagSource tagSource) -> {
                Stream<TagResult<Iterable<TagSourceTrack>>> currentAlbumTagValues = tagSource.getExpected(album, TagSourceKeys.tracks());
                Stream<Optional<TagResult<Optional<String>>>> tagResultValueWhenMatchedToLocal = currentAlbumTagValues
                    .map(tr -> {
                            Optional<TagSourceTrack> optTagSourceTrack = TracksEvaluatorIdentifiedByTrackCorrelation.findTagSourceTrack(tag, track, tr, album.getDiscNumber());
                            return optTagSourceTrack.transform(tst ->
                                    {
                                        ImmutableList.Builder<String> properties = ImmutableList.builder();
                                        for (ValueScorer<String> s : scorers) {
                                            properties.addAll(s.getTagSourceProperty(tst));
                                        }
                                        return TagResults.maybe(tr.getSource(), tr.getScore(),
                                                Optional.<String>fromJavaUtil(properties.build().stream().findAny()));
                                    }
                            );
                        }
                    );
                return tagResultValueWhenMatchedToLocal;
            };
        }
    }

    /**
     * Applies the sync options to both titles, then delegates scoring and value reading to
     * TrackTitleScorer.
     */
    private static final class SyncOptionsTitleScorer implements ValueScorer<String> {

        /**
         * Held as the raw ValueScorer type, so the String arguments pass through unchecked.
         */
        private final static CorrectnessEvaluators.ValueScorer wrapped = TrackTitleScorer.INSTANCE;
        private final Set<TagPolicyConfiguration.SyncOption> syncOptions;

        SyncOptionsTitleScorer(Set<TagPolicyConfiguration.SyncOption> syncOptions) {
            this.syncOptions = syncOptions;
        }

        @Override
        public Tag getTag() {
            return CommonTags.TRACK_NAME;
        }

        /**
         * Both sides pass through forSyncOptions before similarity is measured. With
         * IGNORE_CAPITALISATION, "Hey Jude" and "hey jude" reach the wrapped scorer as the same
         * string.
         */
        @Override
        public Double score(String localValue, String candidateValue) {
            // pretty intrusive code now - need to know *all* sync options - will it become unmanageable?
            String newLocalNameForComparison = CorrectnessEvaluators.forSyncOptions(
                localValue, syncOptions);
            String newCandidateNameForComparison = forSyncOptions(candidateValue, syncOptions);
            return wrapped.score(newLocalNameForComparison, newCandidateNameForComparison);
        }

        @Override
        public Iterable<String> getLocalTrackProperty(final Track localTrack) {
            return wrapped.getLocalTrackProperty(localTrack);
        }

        @Override
        public Iterable<String> getTagSourceProperty(TagSourceTrack candidateTrack) {
            return wrapped.getTagSourceProperty(candidateTrack);
        }
    }

    /**
     * Scores titles as 1 minus MusicTagUtils.differenceRatio, reading local titles from the
     * TRACK_NAME property and source titles from TagSourceTrack.title.
     */
    private static final class TrackTitleScorer implements ValueScorer<String> {

        private final static TrackTitleScorer INSTANCE = new TrackTitleScorer();

        @Override
        public Tag getTag() {
            return CommonTags.TRACK_NAME;
        }

        @Override
        public Double score(String localValue, String candidateValue) {
            return 1d - MusicTagUtils.differenceRatio(localValue, candidateValue);
        }

        public Iterable<String> getLocalTrackProperty(final Track localTrack) {
            return localTrack.getProperties(getTag());
        }

        @Override
        public Iterable<String> getTagSourceProperty(TagSourceTrack candidateTrack) {
            // A source track without a title yields an empty set, so it contributes no value.
            return java.util.Optional.ofNullable(candidateTrack.title().orNull()).map(ImmutableSet::of).orElseGet(ImmutableSet::of);
        }
    }

    /**
     * Compares the local track number with the source track's position.
     */
    private static final class TrackNumberScorer extends NumberScorer {

        /**
         * Private, so INSTANCE is the only instance.
         */
        private TrackNumberScorer() {

        }

        private final static TrackNumberScorer INSTANCE = new TrackNumberScorer();

        @Override
        public Tag getTag() {
            return CommonTags.TRACK_NUMBER;
        }

        @Override
        protected Optional<String> getNumber(TagSourceTrack candidateTrack) {
            return candidateTrack.position();
        }
    }

    /**
     * Compares the local disc number with the source track's media number.
     */
    private static final class MediaNumberScorer extends NumberScorer {

        /**
         * Private, so INSTANCE is the only instance.
         */
        private MediaNumberScorer() {

        }

        private final static MediaNumberScorer INSTANCE = new MediaNumberScorer();

        @Override
        public Tag getTag() {
            return CommonTags.DISC_NUMBER;
        }

        @Override
        protected Optional<String> getNumber(TagSourceTrack candidateTrack) {
            return candidateTrack.mediaNumber();
        }

    }

    /**
     * Number comparison shared by the track and disc scorers. Subclasses choose only which source
     * field to read.
     */
    private static abstract class NumberScorer implements ValueScorer<String> {

        @Override
        public Double score(String localValue, String candidateValue) {
            // The local text is parsed with the disc-number tag parser. If the parser yields
            // nothing, the local set is empty.
            Iterable<String> localNumber = java.util.Optional.of(localValue).flatMap(s -> DiscNumberArtifactParsers.tagParser().getDiskNumber(s).toJava())
                    .map(Object::toString)
                    .map(ImmutableList::of).orElseGet(ImmutableList::of);
            Set<String> unpaddedLocal = ImmutableSet.copyOf(Iterables.transform(localNumber, StringFunctions.REMOVE_LEADING_ZEROES));
            // The candidate set always has exactly one element, because Optional.of and transform
            // both reject null.
            Set<String> unpaddedCandidate = Optional.of(candidateValue).transform(StringFunctions.REMOVE_LEADING_ZEROES).asSet();
            Sets.SetView<String> intersection = Sets.intersection(unpaddedLocal, unpaddedCandidate);
            // Since the candidate set is never empty, this returns 1 only when the parsed local
            // number equals the candidate after both have leading zeroes removed. Otherwise it
            // returns 0, including when the local value could not be parsed.
            if (intersection.isEmpty() && (!unpaddedLocal.isEmpty() || !unpaddedCandidate.isEmpty())) {
                return 0d;
            } else {
                return 1d;
            }
        }

        /**
         * Local values come from the track property for the subclass's tag.
         */
        @Override
        public Iterable<String> getLocalTrackProperty(final Track localTrack) {
            return localTrack.getProperties(getTag());
        }

        protected abstract Optional<String> getNumber(TagSourceTrack candidateTrack);

        /**
         * A source track without the number yields an empty set.
         */
        @Override
        public Iterable<String> getTagSourceProperty(TagSourceTrack candidateTrack) {
            return getNumber(candidateTrack).asSet();
        }
    }

    /**
     * Pairs how to read a value from a local track and from a source track with a similarity score
     * for two values. Serializable so scorers can be captured by the serializable lookup lambdas.
     */
    interface ValueScorer<T> extends Serializable {

        Tag getTag();

        Double score(T localValue, T candidateValue);

        Iterable<String> getLocalTrackProperty(Track localTrack);

        Iterable<String> getTagSourceProperty(TagSourceTrack candidateTrack);
    }

    /**
     * Text values listed as equivalents of a blank value.
     */
    public static final String[] BLANK_SYNONYMS = {
            "other",
            "unknown",
            "No Genre",
            "NONE"
    };

    /**
     * Immutable copy made during class initialisation, so later writes to the public array do not
     * reach it.
     */
    public static final List<String> BLANK_SYNONYMS_LIST = ImmutableList.copyOf(BLANK_SYNONYMS);

    /**
     * This is a heuristic to determine the probability a stated response is accurate
     * <p>
     * 90% for now
     */
    static final double DEFAULT_RESPONSE_PROBABILITY = 0.9;

    /**
     * Identify the *values* you should use
     * <p>
     * This is uniquified (no repeats)
     *
     * @param results The results
     * @return all the unique properties ordered by their tag result score (so the likeliest values are tried first)
     */

    protected static <T> List<Optional<String>> suggestions(Iterable<TagResult<Optional<T>>> results) {
        // Groups results by value, absent included, so each distinct value appears once, carrying
        // all the results that proposed it.
        ImmutableListMultimap<Optional<T>, TagResult<Optional<T>>> indexedByValue = Multimaps.index(results, TagResultFunctions.value());
        // Entries are copied into a raw array to get a stream, which makes the element type
        // unchecked.
        Stream<Map.Entry<Optional<T>, Collection<TagResult<Optional<T>>>>> s = Stream.of(indexedByValue.asMap().entrySet().toArray(new Map.Entry[]{}));
        // The sort key is the score of the result that TagResults.ORDER_BY_SCORE ranks least in
        // each group, then the group size. reversed() flips both, so higher comes first. Example:
        // X with one result at 0.9, Y with one at 0.7, and Z with two at 0.7 give the order X, Z,
        // Y. Keys are turned into strings with toString.
        List<Optional<String>> resultsOrderedByScore = s.sorted(Comparator.comparingDouble((Map.Entry<Optional<T>, Collection<TagResult<Optional<T>>>> e) -> TagResults.ORDER_BY_SCORE.min(e.getValue()).getScore())
                .thenComparing(e -> e.getValue().size())
                .reversed())
                .map(e -> e.getKey().transform(Object::toString))
                .collect(Collectors.toList());
        return resultsOrderedByScore;
    }

    /**
     * Converts to Java Optionals and gives every suggestion the fixed 0.9 probability. Both
     * transforms are lazy views, so they rerun on each iteration.
     */
    static Iterable<IndividualTagSyncComplianceAssessmentPart.Suggestion> createSuggestions(Iterable<Optional<String>> newSuggestions) {

        Iterable<java.util.Optional<String>> conv = Iterables.transform(newSuggestions, OptionalFunctions.toJavaUtil());
        return Iterables.transform(conv, IndividualTagSyncComplianceAssessmentPart.Suggestion.withProbability(DEFAULT_RESPONSE_PROBABILITY)::apply);
    }

}
