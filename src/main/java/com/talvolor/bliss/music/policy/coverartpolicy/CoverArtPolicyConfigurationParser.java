/*
 * Turns the flat string properties of a MusicPolicyConfiguration into the cover-art policy's
 * working parts: a per-album storage strategy, a response decorator, constraints added to album
 * queries, the list of assessment types in force, and readable policy descriptions. Most decisions
 * go through "with…" helpers that read the properties and call exactly one of the suppliers or
 * functions handed to them. Strategy building and describePolicies share these helpers, so the
 * description follows the same branch the strategies take. The only state is the configuration
 * field, and every getter reads it again on each call.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedButShouldntBeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedDataSizeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedMissingArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooLargeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooSmallAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectImageFormatCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooSmallCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AssessmentBasedResponseDecorator;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.AllowableFormatsCoverArtImageFormatConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.lang.Booleans;
import com.talvolor.lang.EnumFunctions;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.function.MoreFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.awt.geom.Dimension2D;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each public or package method builds its result from the configuration alone, so they can be
 * called in any order and any number of times.
 */
public class CoverArtPolicyConfigurationParser {
    private static final Logger LOG = Logger.getLogger(CoverArtPolicyConfigurationParser.class);
    /**
     * Every getter below reads this on each call, and nothing derived from it is cached, so later
     * property changes show in later calls.
     */
    private final MusicPolicyConfiguration configuration;
    
    public CoverArtPolicyConfigurationParser(MusicPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Only the storage strategy is built here; queries, assessment types and descriptions come
     * from their own public methods.
     */
    CoverArtPolicyConfiguration parse() {
        Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy = createStorageStrategy();
        return CoverArtPolicyConfiguration.withStorageStrategy(storageStrategy);
    }

    private Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> createStorageStrategy() {
        // These assessors are built once per parse and shared by every album the returned function
        // handles; the size assessor is built twice, once inside this list and once on its own
        // below.
        Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints = createCoverArtConstraints();
        CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints = createCoverArtSizeConstraints();

        Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy = createStorageStrategy(constraints, sizeConstraints);
        return storageStrategy;
    }

    private Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> createStorageStrategy(
            Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints) {
        // Runs once per album: file and embedded save strategies and the response decorator are
        // new for each album, while the constraint assessors captured above are reused.
        return new Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>>() {
            @Override
            public CoverArtStorageStrategy<AlbumCoverArtAssessment> apply(Album album) {

                // A HashSet drops strategies that are equal to each other, and the array built
                // from it follows hash iteration order, not the file-then-embedded order in which
                // they were added.
                Set<CoverArtStorageStrategy> saveStrategies = new HashSet<>();
                // The file collection may be a lazy transformed view, so addAll is the point where
                // the filename functions actually run and the strategy objects are created.
                saveStrategies.addAll(createFileSaveStrategy(album));
                saveStrategies.addAll(createEmbeddedSaveStrategy(album));

                ResponseDecorator responseDecorator = createResponseDecorator();
                // The size assessor is passed separately as well as inside the constraint list, so
                // AlbumStorageStrategy gets both.
                return new AlbumStorageStrategy(constraints, sizeConstraints, responseDecorator,
                        saveStrategies.toArray(new CoverArtStorageStrategy[saveStrategies.size()]));
            }
        };
    }

    ResponseDecorator createResponseDecorator() {
        // Every assessment starts as manual, responses to missing art are trusted, and art
        // embedded when it should not be is always handled automatically; the two flags below can
        // only add more automatic types.
        AssessmentBasedResponseDecorator responseDecorator = AssessmentBasedResponseDecorator
                .allManual()
                .trustResponse(MissingArtCoverArtAssessment.class)
                .automaticFrom(EmbeddedButShouldntBeAssessment.class);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent or
        // misspelt value leaves too-large art manual.
        if (getShrinkTooLargeArtworkAutomatically(configuration)) {
            // The returned decorator is assigned back, so the caller gets the version that
            // includes this setting.
            responseDecorator = responseDecorator.automaticFrom(TooLargeCoverArtAssessment.class);
        }

        // Same rule as above: only "true" makes too-small art automatic.
        if (getUpgradeTooSmallArtworkAutomatically(configuration)) {
            responseDecorator = responseDecorator.automaticFrom(TooSmallCoverArtAssessment.class);
        }
        return responseDecorator;
    }

    /**
     * Each configured filename gets its own strategy with its own new constraint list, backup flag
     * and installer wrapper; names starting with "/" go to the absolute strategy, the rest are
     * saved next to the album's music. When colocated saving is off, the result is an empty set.
     */
    private Collection<? extends CoverArtStorageStrategy> createFileSaveStrategy(final Album album) {
        return withFileSaveStrategy(
                (String filename) -> new MusicLibraryAbsoluteFileSaveStrategy(Paths.get(filename), createCoverArtConstraints(),
                        shouldCreateBackups(), createStorageStrategyInstallerWrapper()),
                (String filename) -> new PrefixedColocatedFileSaveStrategy(album, filename, createCoverArtConstraints(),
                        shouldCreateBackups(), createStorageStrategyInstallerWrapper()), 
                () -> ImmutableSet.of());

    }

    /**
     * Returns unconfiguredFunc's result only when dontSaveColocatedFile is "true"; if that flag is
     * off but the filenames property is missing or empty, the result is an empty transformed list
     * instead. Example: "folder,/srv/art/cover.jpg" gives a relative strategy for "folder" and an
     * absolute one for "/srv/art/cover.jpg".
     */
    private <R> Collection<R> withFileSaveStrategy(Function<String, R> configuredAbsoluteFunc,
            Function<String, R> configuredRelativeFunc, Supplier<? extends Collection<R>> unconfiguredFunc) {
        if (!dontSaveColocatedFile(configuration)) {
            List<String> filenames = getFilenamePrefixConfiguration(configuration);
            // Collections2.transform returns a view that applies the function each time it is
            // iterated, so every pass over the result runs the supplied functions again.
            return Collections2.transform(filenames, new Function<String, R>() {
                @Override
                public R apply(String filename) {
                    // Names starting with "/" are absolute paths, all others are prefixes next to the music
                    if (filename.startsWith("/")) {
                        return configuredAbsoluteFunc.apply(filename);
                    }
                    return configuredRelativeFunc.apply(filename);
                }
            });
        }
        return unconfiguredFunc.get();
    }

    /**
     * Instance form that delegates to the static version with this parser's configuration.
     */
    protected Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper() {
        return createStorageStrategyInstallerWrapper(configuration);
    }
    
    /**
     * When allowableImageFormatsEnabled is not "true", installers pass through unchanged.
     * Otherwise they are wrapped so that art in a format outside the allowed set is transcoded to
     * the transcodeTo format. Resolving that format can throw, which happens only on the enabled
     * path.
     */
    protected static Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper(
            MusicPolicyConfiguration config) {
        ImmutableSet<ImageFormat> allowableFormats = allowableFormats(config);
        if(!isAllowableImageFormatsEnabled(config)) {
            return Functions.identity();
        }
        
        ImageFormat transcodeToFormat = getTranscodeToFormat(config);
        return TranscodingStorageStrategyInstaller.createFunction(allowableFormats, transcodeToFormat);
    }

    /**
     * Embed "ADD" gives one composite strategy that builds an add-art strategy per track; "REMOVE"
     * gives one lazy strategy that builds a remove-art strategy per track; anything else gives no
     * embedded strategy.
     */
    private Collection<? extends CoverArtStorageStrategy> createEmbeddedSaveStrategy(final Album album) {
        return withEmbeddedStrategy(
                () -> Collections.<CoverArtStorageStrategy> singleton(new CompositeEmbeddedCoverArtStorageStrategy(
                        new CommonCoverArtSaveStrategyFactories.AddArtFactory(createCoverArtConstraints(),
                                shouldCreateBackups(), configuration), album)),
                () -> Collections.<CoverArtStorageStrategy> singleton(new LazyCoverArtSaveStrategy(
                        new CommonCoverArtSaveStrategyFactories.RemoveArtFactory(shouldCreateBackups()), album)),
                () -> Collections.emptySet());
    }

    /**
     * Matching is exact and case-sensitive, so a null value, "add", "IGNORE" or any other text all
     * take the unconfigured branch. Only the chosen supplier is called, which is why
     * describePolicies can pass builder-mutating suppliers and get exactly one entry.
     */
    private <R> R withEmbeddedStrategy(Supplier<R> addFunc, Supplier<R> removeFunc, Supplier<R> unconfiguredFunc) {
        if (getEmbedConfiguration(configuration) == null)
            return unconfiguredFunc.get();
        if (getEmbedConfiguration(configuration).equals("ADD"))
            return addFunc.get();
        if (getEmbedConfiguration(configuration).equals("REMOVE"))
            return removeFunc.get();
        return unconfiguredFunc.get();
    }

    /**
     * These nested classes are static and do not see the parser, so configuration and flags are
     * handed to them through their constructors.
     */
    private static class CommonCoverArtSaveStrategyFactories {

        /**
         * Holds the shared constraint list and backup flag and builds an embed strategy for each
         * track it is given.
         */
        private static class AddArtFactory implements CoverArtSaveStrategyFactory {
            private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
            private final boolean shouldCreateBackups;
            private final MusicPolicyConfiguration config;

            public AddArtFactory(Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
                    boolean shouldCreateBackups, MusicPolicyConfiguration config) {
                super();
                this.constraints = constraints;
                this.shouldCreateBackups = shouldCreateBackups;
                this.config = config;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                // The installer wrapper and art-count strategy are built again for every track
                // from the stored configuration.
                return new EmbedArtCoverSaveStrategy(track, constraints, createArtCountStrategy(config, track, shouldCreateBackups),
                        shouldCreateBackups, createStorageStrategyInstallerWrapper(config));
            }
        }

        /**
         * Needs only the backup flag, since removing embedded art involves no constraints.
         */
        private static class RemoveArtFactory implements CoverArtSaveStrategyFactory {
            private final boolean shouldCreateBackups;

            public RemoveArtFactory(boolean shouldCreateBackups) {
                super();
                this.shouldCreateBackups = shouldCreateBackups;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                return new RemoveEmbeddedArtCoverSaveStrategy(track, shouldCreateBackups);
            }

        }
    }

    /**
     * Chooses between the at-least-one and exactly-one embedded art count strategies for a track;
     * only the at-least-one strategy is given the backup flag.
     */
    private static CoverArtStorageStrategy createArtCountStrategy(MusicPolicyConfiguration configuration,
            Track track, boolean shouldCreateBackups) {
        return withArtCountConfiguration(configuration,
                () -> new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(track, shouldCreateBackups),
                () -> new EnforceOneEmbeddedArtCountStorageStrategy(track));
    }

    private static <R> R withArtCountConfiguration(MusicPolicyConfiguration configuration, Supplier<R> atLeastOne,
            Supplier<R> enforceOne) {
        // Only the exact text "EXACTLY_ONE" picks enforceOne; null, "AT_LEAST_ONE" and any other
        // value, such as "exactly_one", fall through to atLeastOne, because the unbraced nested if
        // returns only on that one match.
        if (getArtCountConfiguration(configuration) != null && !getArtCountConfiguration(configuration).equals("AT_LEAST_ONE"))
            if (getArtCountConfiguration(configuration).equals("EXACTLY_ONE"))
                return enforceOne.get();
        return atLeastOne.get();
    }

    private boolean shouldCreateBackups() {
        return createBackups(configuration);
    }

    private Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> createCoverArtConstraints() {
        // Always three entries in the order size, data size, image format; a constraint that is
        // not configured is stood in for by a no-op assessor rather than left out.
        return ImmutableList.<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> of(createCoverArtSizeConstraints(),
                createCoverArtMaxDataSizeConstraints(), createCoverArtImageFormatConstraints());
    }

    private CoverArtConstraintsAssessor<? extends CoverArtConstraints> createCoverArtImageFormatConstraints() {
        // The allowed set and the transcode target go straight into the format assessor; when
        // format checks are off, the shared generic no-op assessor is returned.
        return withCoverArtImageFormatConstraints((allowed, target) -> {
            return new ImageFormatCoverArtConstraintsAssessor(new AllowableFormatsCoverArtImageFormatConstraints(allowed), target);
        }, () -> NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS);
    }

    /**
     * Uses the same enablement gate as the static installer wrapper, so format assessment and
     * transcoding are switched on and off together.
     */
    private <R> R withCoverArtImageFormatConstraints(
            BiFunction<Set<ImageFormat>, ImageFormat, R> configuredFunc, 
            Supplier<R> unconfiguredFunc) {
        ImmutableSet<ImageFormat> allowableFormats = allowableFormats(this.configuration);
        if(!isAllowableImageFormatsEnabled(configuration)) {
            return unconfiguredFunc.get();
        }
        
        // Read only after the gate, so an unsupported transcodeTo value throws only when format
        // checks are enabled.
        ImageFormat transcodeToFormat = getTranscodeToFormat(this.configuration);
        return configuredFunc.apply(allowableFormats, transcodeToFormat);
    }

    private CoverArtConstraintsAssessor<CoverArtConstraints> createCoverArtMaxDataSizeConstraints() {
        // A configured byte limit becomes a maximum-data-size constraint; otherwise the same
        // generic no-op instance is returned, which getAppliedComplianceAssessmentTypes tests for
        // by identity.
        return withMaxDataSizeConstraints((bytes) -> {
            return new CoverArtMaximumDataSizeConstraint(bytes);
        }, () -> NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS);
    }

    /**
     * Example: "1048576" calls configuredFunc with 1048576, while an absent property or
     * 9223372036854775807 calls unconfiguredFunc.
     */
    private <R> R withMaxDataSizeConstraints(Function<Long, R> configuredFunc, Supplier<R> unconfiguredFunc) {
        String maxDataSize = getMaxDataSizeConfiguration(configuration);
        if (maxDataSize != null) {
            // A value that is not a valid long makes Long.parseLong throw NumberFormatException,
            // which is not caught here and reaches the caller.
            long parseLong = Long.parseLong(maxDataSize);
            // Long.MAX_VALUE means no limit
            if (parseLong == Long.MAX_VALUE) {
                return unconfiguredFunc.get();
            } else {
                return configuredFunc.apply(parseLong);
            }
        } else {
            return unconfiguredFunc.get();
        }
    }

    /**
     * Resolves the transcodeTo name to an ImageFormat; a name that lookup does not recognise
     * throws IllegalArgumentException.
     */
    private static ImageFormat getTranscodeToFormat(MusicPolicyConfiguration configuration) {
        String transcodeTo = getTranscodeToImageFormatConfiguration(configuration);
        if (transcodeTo == null) {
            throw new NullPointerException("transcodeTo cannot be null if allowableImageFormats has been set");
        }

        Optional<ImageFormat> transcodeToFormat = com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils
                .imageFormatForName(transcodeTo);
        if (transcodeToFormat.isPresent()) {
            return transcodeToFormat.get();
        }
        throw new IllegalArgumentException("Format " + transcodeTo + " is not supported");
    }

    /**
     * Each listed name is upper-cased and looked up as an ImageFormat constant, and names the
     * lookup does not resolve are dropped by presentInstances instead of raising an error.
     * Example: "jpg" becomes "JPG" and maps to ImageFormat.JPG. Duplicates collapse in the set.
     */
    public static ImmutableSet<ImageFormat> allowableFormats(MusicPolicyConfiguration configuration) {
        Iterable<String> allowableImageFormatsConfiguration = Iterables.transform(
                getAllowableImageFormatsConfiguration(configuration), StringFunctions.TO_UPPER_CASE);
        ImmutableSet<ImageFormat> allowableFormats = ImmutableSet.copyOf(Optional.presentInstances(Iterables.transform(
                allowableImageFormatsConfiguration, EnumFunctions.<ImageFormat> getIfPresent(ImageFormat.class))));
        return allowableFormats;
    }

    /**
     * True only when both width and height are present and neither equals the no-op minimum's
     * width. Integer.parseInt runs only when both are present, and can throw NumberFormatException
     * for callers to handle.
     */
    private boolean isMinimumSizeConfigured() {
        Optional<String> minWidth = getMinWidthConfiguration(configuration);
        Optional<String> minHeight = getMinHeightConfiguration(configuration);
        return minWidth.isPresent() && minHeight.isPresent()
                && !sizeIsDefault((int) CoverArtPolicy.NOOP_MIN_RESOLUTION_CONSTRAINTS.getWidth(), minWidth.get(), minHeight.get());
    }

    /**
     * The same rule for the maximum: both values must be present and neither may equal the no-op
     * maximum's width.
     */
    private boolean isMaximumSizeConfigured() {
        Optional<String> maxWidth = getMaxWidthConfiguration(configuration);
        Optional<String> maxHeight = getMaxHeightConfiguration(configuration);

        return maxWidth.isPresent() && maxHeight.isPresent()
                && !sizeIsDefault((int) CoverArtPolicy.NOOP_MAX_RESOLUTION_CONSTRAINTS.getWidth(), maxWidth.get(), maxHeight.get());
    }
    /**
     * True if any of the given sizes parses to defaultSize. Example: with a default of D, width
     * "500" and height D return true, so the whole bound counts as not configured.
     */
    private boolean sizeIsDefault(int defaultSize, String... sizes){
        for(String size: sizes){
            if(Integer.parseInt(size) == defaultSize){
                return true;
            }
        }
        return false;
    }
    /**
     * A one-sided configuration fills the missing bound with the matching no-op constant, so the
     * same assessor type covers all three configured cases.
     */
    private CoverArtConstraintsAssessor<CoverArtSizeConstraints> createCoverArtSizeConstraints() {
        return withSizingConstraints(
                (min) -> new ApproximateDimensionsCoverArtConstraintsAssessor(min, CoverArtPolicy.NOOP_MAX_RESOLUTION_CONSTRAINTS, 10),
                (max) -> new ApproximateDimensionsCoverArtConstraintsAssessor(CoverArtPolicy.NOOP_MIN_RESOLUTION_CONSTRAINTS, max, 10),
                (min, max) -> new ApproximateDimensionsCoverArtConstraintsAssessor(min, max, 10),
                () -> NoConstraintsCoverArtConstraintsAssessor.SIZE_CONSTRAINTS);
    }

    /**
     * Picks one of four branches from the min and max checks. Example: approxMinWidth and
     * approxMinHeight of "300" with no max values, where 300 is not the no-op minimum width, call
     * minConfiguredFunc with 300 by 300.
     */
    private <R> R withSizingConstraints(Function<Dimension2D, R> minConfiguredFunc, Function<Dimension2D, R> maxConfiguredFunc, BiFunction<Dimension2D, Dimension2D, R> bothConfiguredFunc, Supplier<R> unconfiguredFunc) {
        Optional<String> minWidth = getMinWidthConfiguration(configuration);
        Optional<String> minHeight = getMinHeightConfiguration(configuration);
        
        Optional<String> maxWidth = getMaxWidthConfiguration(configuration);
        Optional<String> maxHeight = getMaxHeightConfiguration(configuration);
        // The try also covers the isMinimumSizeConfigured and isMaximumSizeConfigured calls,
        // because they parse the same strings.
        try {
            if (isMinimumSizeConfigured() && !isMaximumSizeConfigured()) {
                return minConfiguredFunc.apply(new CoverArtDimension(Integer.parseInt(minWidth.get()), Integer.parseInt(minHeight.get())));
            } else if (!isMinimumSizeConfigured() && isMaximumSizeConfigured()) {
                return maxConfiguredFunc.apply(new CoverArtDimension(Integer.parseInt(maxWidth.get()), Integer.parseInt(maxHeight.get())));
            } else if (isMinimumSizeConfigured() && isMaximumSizeConfigured()) {
                return bothConfiguredFunc.apply(new CoverArtDimension(Integer.parseInt(minWidth.get()), Integer.parseInt(minHeight.get())),
                        new CoverArtDimension(Integer.parseInt(maxWidth.get()), Integer.parseInt(maxHeight.get())));
            } else {
                return unconfiguredFunc.get();
            }

        } catch (NumberFormatException e) {
            // Any unparsable dimension, such as approxMinWidth "abc", is logged here and treated
            // as having no size constraints at all, not even the bound that did parse.
            LOG.warn("Failed to parse cover art width and height constraints. Will not apply any constraints", e);
        }
        return unconfiguredFunc.get();
    }

    private static List<String> getFilenamePrefixConfiguration(MusicPolicyConfiguration configuration) {
        // Splits on commas and drops empty pieces but does not trim, so "folder,,cover" gives
        // ["folder", "cover"], while " cover" keeps its leading space; a missing property gives an
        // empty list.
        return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings()
                .split(Strings.nullToEmpty(configuration.getProperty("filenames"))));
    }

    private static String getCreateBackupsConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("createBackups");
    }

    /**
     * True only for "true" in any letter case; absent means false.
     */
    static boolean getShrinkTooLargeArtworkAutomatically(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(configuration.getProperty("shrinkTooLargeAutomatically"));
    }

    private static Optional<String> getMinWidthConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.fromNullable(configuration.getProperty("approxMinWidth"));
    }

    private static Optional<String> getMinHeightConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.fromNullable(configuration.getProperty("approxMinHeight"));
    }

    private static Optional<String> getMaxWidthConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.fromNullable(configuration.getProperty("approxMaxWidth"));
    }

    private static Optional<String> getMaxHeightConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.fromNullable(configuration.getProperty("approxMaxHeight"));
    }

    /**
     * True only for "true" in any letter case; absent means false.
     */
    static boolean getUpgradeTooSmallArtworkAutomatically(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(configuration.getProperty("upgradeTooSmallAutomatically"));
    }

    private static String getMaxDataSizeConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("maxDataSizeBytes");
    }

    /**
     * When this is "true", withFileSaveStrategy skips the filename list entirely.
     */
    private boolean dontSaveColocatedFile(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(getDontSaveColocatedFileConfiguration(configuration));
    }

    private boolean createBackups(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(getCreateBackupsConfiguration(configuration));
    }

    private static String getEmbedConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("embed");
    }

    private static String getArtCountConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("artCount");
    }

    private static String getDontSaveColocatedFileConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("dontSaveColocatedFile");
    }

    private static boolean isAllowableImageFormatsEnabled(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(configuration.getProperty("allowableImageFormatsEnabled"));
    }

    private static List<String> getAllowableImageFormatsConfiguration(MusicPolicyConfiguration configuration) {
        // A missing property falls back to "jpg,png,bmp,gif", but a property set to an empty
        // string is present and splits to an empty list, which validate rejects.
        Optional<String> optAllowableImgFormat = Optional
                .fromNullable(configuration.getProperty("allowableImageFormats"));
        return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings()
                .split(Strings.nullToEmpty(optAllowableImgFormat.or("jpg,png,bmp,gif"))));
    }

    private static String getTranscodeToImageFormatConfiguration(MusicPolicyConfiguration configuration) {
        Optional<String> optTranscodeTo = Optional.fromNullable(configuration.getProperty("transcodeTo"));
        // Falls back to "jpg" when unset, so callers never receive null from this getter.
        return optTranscodeTo.or("jpg");

    }

    /**
     * Checks the configuration passed in rather than this parser's field, and throws
     * IllegalArgumentException on the first problem it finds.
     */
    public void validate(MusicPolicyConfiguration config) {
        List<String> filenamePrefixConfiguration = getFilenamePrefixConfiguration(config);
        for (String filename : filenamePrefixConfiguration) {
            // Empty pieces are already removed by the splitter, so this mainly catches
            // whitespace-only names such as " ".
            if (filename == null || filename.trim().length() <= 0) {
                if (filenamePrefixConfiguration == null || filename.trim().length() < 1) {
                    throw new IllegalArgumentException(
                            "Saved artwork filename must be at least one character. A good default is \"folder\".");
                }
            } else if (!filename.startsWith("/") && filename.contains(File.separator)) {
                throw new IllegalArgumentException("Filename prefix '" + filename + "' contains the file separator '"
                        + File.separator + "', which is not allowed.");
            }
        }
        // Only the four dimension properties are checked for digits here; their width and height
        // pairing and no-op values are decided later by the size helpers.
        throwIllegalArgIfNotNumber("approxMinWidth", getMinWidthConfiguration(config));
        throwIllegalArgIfNotNumber("approxMinHeight", getMinHeightConfiguration(config));
        throwIllegalArgIfNotNumber("approxMaxWidth", getMaxWidthConfiguration(config));
        throwIllegalArgIfNotNumber("approxMaxHeight", getMaxHeightConfiguration(config));

        // Fails when allowableImageFormats is set to an empty string or to nothing but commas; an
        // absent property passes thanks to the default list.
        if (getAllowableImageFormatsConfiguration(config) == null
                || getAllowableImageFormatsConfiguration(config).isEmpty()) {
            throw new IllegalArgumentException("At least one permitted image format must be specified.");
        }

        if (getTranscodeToImageFormatConfiguration(config) == null) {
            throw new IllegalArgumentException("You must specify a image format to transcode prohibited formats to.");
        }
    }

    /**
     * An absent value is accepted. StringUtils.isNumeric accepts only digits, so "-5", "1.5", "
     * 300" and "" are rejected, while a digit string too large for an int passes here and later
     * fails Integer.parseInt inside the caught size helpers.
     */
    private void throwIllegalArgIfNotNumber(String name, Optional<String> possNumber) {
        if (!possNumber.isPresent()) {
            return;
        }

        if (!StringUtils.isNumeric(possNumber.get())) {
            throw new IllegalArgumentException(name + " is not an integer, was '" + possNumber.get() + "'");
        }
    }

    /**
     * Adds the size and data-size constraints to the query, taken from the same assessors the
     * policy uses; format constraints are not included. A constraint that is not configured
     * contributes its no-op assessor's constraints.
     */
    public AlbumQuery modifyAlbumQuery(AlbumQuery query) {
        return query.include(new CoverArtConstraintsProperty(createCoverArtSizeConstraints().getConstraints(),
                createCoverArtMaxDataSizeConstraints().getConstraints()));
    }

    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {

        // Missing art is always assessed, whatever else is configured.
        ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.<ComplianceAssessmentIdentification>builder()
                .add(GroupedMissingArtAssessment.MISSING);
        boolean minConfigured;
        boolean maxConfigured;
        try {
            minConfigured = isMinimumSizeConfigured();
            maxConfigured = isMaximumSizeConfigured();
        } catch (NumberFormatException e) {
            minConfigured = false;
            maxConfigured = false;
        }
        if (minConfigured) {
            builder.add(GroupedTooSmallAssessment.TOO_SMALL);
        }
        if (maxConfigured) {
            builder.add(GroupedTooLargeAssessment.TOO_LARGE);
        }
        // Identity comparison works because the unconfigured path returns that exact shared
        // constant; any configured limit yields a new object.
        if (createCoverArtMaxDataSizeConstraints() != NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS) {
            builder.add(GroupedDataSizeAssessment.TOO_LARGE_KB);
        }

        if (isAllowableImageFormatsEnabled(configuration)) {
            builder.add(IncorrectImageFormatCoverArtAssessment.INCORRECT_IMAGE_FORMAT);
        }

        return builder.build();
    }

    /**
     * Builds one description per policy area, marked active or inactive, using the same helpers
     * and branches that decide the strategies.
     */
    public MusicPolicyDescriptions describePolicies() {
        MusicPolicyDescriptions.Builder builder = MusicPolicyDescriptions.builder();
        // Both functions return the raw name, so absolute and relative filenames are listed as
        // written; copyOf iterates the lazy view once to fix the list.
        List<String> filenames = ImmutableList
                .copyOf(withFileSaveStrategy((String filename) -> filename,
                        (String filename) -> filename, Suppliers.ofInstance(ImmutableList.<String>of())));
        // Missing or unparsable values count as true, the default passed in.
        boolean isFilenameViewable = Booleans.parseWithDefault(configuration.getProperty("filenameViewable"), true);
        
        // Adds an active missing-art description, with the filenames shown only when
        // isFilenameViewable is true.
        MoreFunctions.Function3<List<String>, String, Boolean, MusicPolicyDescriptions.Builder> activeForIsVisible =
                (files, embedVal, singleEmbedded) -> {
                    return builder.addActivePolicy(isFilenameViewable
                            ? PolicyDescriptions.Missing.missingFileAndEmbed(files, embedVal, singleEmbedded)
                            : PolicyDescriptions.Missing.missingEmbed(embedVal, singleEmbedded));
                };
        
        // Same as above but adds the description as inactive.
        MoreFunctions.Function3<List<String>, String, Boolean, MusicPolicyDescriptions.Builder> inactiveForIsVisible =
                (files, embedVal, singleEmbedded) -> {
                    return builder.addInactivePolicy(isFilenameViewable
                            ? PolicyDescriptions.Missing.missingFileAndEmbed(files, embedVal, singleEmbedded)
                                    : PolicyDescriptions.Missing.missingEmbed(embedVal, singleEmbedded));
                };
        
        // The helper's return value is ignored; the builder is changed as a side effect, and only
        // the chosen supplier runs, so exactly one missing-art entry is added. The Boolean
        // argument is true only on the EXACTLY_ONE path.
        if (!filenames.isEmpty()) {
            // With filenames configured, missing-art is always active, and an unset or unknown
            // embed value is described as "IGNORE".
            withEmbeddedStrategy(
                    () -> withArtCountConfiguration(configuration,
                            () -> activeForIsVisible.apply(filenames, "ADD", false),
                            () -> activeForIsVisible.apply(filenames, "ADD", true)),
                    () -> activeForIsVisible.apply(filenames, "REMOVE", false),
                    () -> activeForIsVisible.apply(filenames, "IGNORE", false));
        } else {
            // Without filenames, ADD and REMOVE are still active; otherwise the entry is inactive
            // and uses ["cover"] with "ADD" in place of configured values.
            withEmbeddedStrategy(
                    () -> withArtCountConfiguration(configuration,
                            () -> activeForIsVisible.apply(ImmutableList.<String> of(), "ADD", false),
                            () -> activeForIsVisible.apply(ImmutableList.<String> of(), "ADD", true)),
                    () -> activeForIsVisible.apply(ImmutableList.<String> of(), "REMOVE", false),
                    () -> inactiveForIsVisible.apply(ImmutableList.of("cover"), "ADD", false));

        }

        // Every branch adds both a minimum and a maximum entry; inactive bounds are described with
        // the DEFAULT constants, and an unparsable size lands in the last branch.
        withSizingConstraints(
                (min) -> {
                    return builder.addActivePolicy(PolicyDescriptions.Resolution.minSize(min, configuration))
                            .addInactivePolicy(
                                    PolicyDescriptions.Resolution.maxSize(CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS, configuration));
                },
                (max) -> {
                    return builder.addInactivePolicy(
                            PolicyDescriptions.Resolution.minSize(CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS, configuration))
                            .addActivePolicy(PolicyDescriptions.Resolution.maxSize(max, configuration));
                },
                (min, max) -> {
                    return builder.addActivePolicy(PolicyDescriptions.Resolution.minSize(min, configuration))
                            .addActivePolicy(PolicyDescriptions.Resolution.maxSize(max, configuration));
                },
                () -> {
                    return builder
                            .addInactivePolicy(
                                    PolicyDescriptions.Resolution.minSize(CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS, configuration))
                            .addInactivePolicy(
                                    PolicyDescriptions.Resolution.maxSize(CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS, configuration));
                });
        // An unparsable maxDataSizeBytes throws NumberFormatException from here, because this
        // helper does not catch it.
        withMaxDataSizeConstraints(
                (bytes) -> {
                    return builder.addActivePolicy(PolicyDescriptions.DataSize.maxDataSize(bytes.longValue(), configuration));
                },
                () -> {
                    return builder.addInactivePolicy(PolicyDescriptions.DataSize.maxDataSize(configuration));
                });

        // The configured branch runs only when format checks are enabled, so the flag passed to
        // allowed is always true there; an unsupported transcodeTo throws IllegalArgumentException
        // out of this method.
        withCoverArtImageFormatConstraints(
                (allowed, target) -> {
                    return builder.addActivePolicy(PolicyDescriptions.Formats.allowed(allowed, target,
                            isAllowableImageFormatsEnabled(configuration)));
                },
                () -> {
                    // When format checks are off, the inactive entry lists every format in
                    // ImageFormat.ACTUAL_FORMATS with JPG as the target.
                    return builder.addInactivePolicy(PolicyDescriptions.Formats
                            .allowed(ImmutableSet.copyOf(ImageFormat.ACTUAL_FORMATS), ImageFormat.JPG, true));
                });

        // The backup entry is always added, as active only when createBackups is "true".
        if (shouldCreateBackups()) {
            builder.addActivePolicy(PolicyDescriptions.Backups.takeBackups());
        } else {
            builder.addInactivePolicy(PolicyDescriptions.Backups.takeBackups());
        }

        // The other entries are already on the builder by this point, since every step above adds
        // to it as a side effect.
        return builder.build();
    }

}
