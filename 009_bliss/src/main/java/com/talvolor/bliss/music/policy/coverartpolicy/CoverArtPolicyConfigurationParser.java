/*
 * Turns the string properties of one MusicPolicyConfiguration into cover-art policy pieces:
 * storage-strategy wrappers, album-query constraints, the list of compliance checks in force, and
 * human-readable policy descriptions. Most logic follows one pattern: a "with..." method reads a
 * few properties, decides which case holds (configured, unconfigured, min only, both, and so on),
 * and calls the matching supplier or function the caller passed in, so the caller picks the result
 * type. modifyAlbumQuery, getAppliedComplianceAssessmentTypes and describePolicies all go through
 * the same deciders, so the constraints applied, the checks reported and the descriptions shown
 * agree. validate checks filename prefixes, size numbers and format settings up front.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkDataSizeCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkEmbeddedArtCountCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistenceCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkImageFormatCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkMissingCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkResolutionCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CommonCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.lang.Booleans;
import com.talvolor.lang.EnumFunctions;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.function.MoreFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.awt.geom.Dimension2D;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps only the configuration given at construction; each call reads the properties again, and
 * nothing is cached in this class. Static overloads take a configuration argument instead, so they
 * can be used without an instance.
 */
public class CoverArtPolicyConfigurationParser {
    /**
     * Used only to warn when the width and height settings fail to parse as integers.
     */
    private static final Logger LOG = Logger.getLogger(CoverArtPolicyConfigurationParser.class);
    /**
     * Source of every property read by the instance methods.
     */
    private final MusicPolicyConfiguration configuration;

    public CoverArtPolicyConfigurationParser(MusicPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Unless "dontSaveColocatedFile" parses as true, maps each comma-separated "filenames" entry
     * through the absolute or relative function, e.g. "folder,/art/cover" gives relative("folder")
     * and absolute("/art/cover"). Collections2.transform returns a lazy view, so the functions run
     * on every access of an element, not once. A missing "filenames" property yields an empty
     * collection here, not the unconfigured result.
     */
    protected <R> Collection<R> withFileSaveStrategy(final Function<String, R> configuredAbsoluteFunc, final Function<String, R> configuredRelativeFunc, Supplier<? extends Collection<R>> unconfiguredFunc) {
        if (!dontSaveColocatedFile(configuration)) {
            List<String> filenames = getFilenamePrefixConfiguration(configuration);
            return Collections2.transform(filenames, new Function<String, R>() {
                @Override
                public R apply(String filename) {
                    // The test is a literal leading "/", independent of the platform's
                    // File.separator.
                    if (filename.startsWith("/")) {
                        return configuredAbsoluteFunc.apply(filename);
                    }
                    return configuredRelativeFunc.apply(filename);
                }

            });
        }
        // Reached only when "dontSaveColocatedFile" is "true" in any letter case.
        return unconfiguredFunc.get();
    }

    protected Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper() {
        return createStorageStrategyInstallerWrapper(configuration);
    }

    /**
     * When "allowableImageFormatsEnabled" is not true the identity function is returned, so
     * installers pass through unchanged; otherwise they are wrapped to transcode disallowed
     * formats into the transcodeTo format.
     */
    protected static Function<StorageStrategyInstaller, StorageStrategyInstaller> createStorageStrategyInstallerWrapper(MusicPolicyConfiguration config) {
        Set<ImageFormat> allowableFormats = allowableFormats(config);

        if (!isAllowableImageFormatsEnabled(config)) {
            return Functions.identity();
        }

        // Resolved only in the enabled case, so an unknown transcodeTo name throws
        // IllegalArgumentException only when format enforcement is switched on.
        ImageFormat transcodeToFormat = getTranscodeToFormat(config);

        return TranscodingStorageStrategyInstaller.createFunction(allowableFormats, transcodeToFormat);
    }

    <R> R withEmbeddedStrategy(Supplier<R> addFunc, Supplier<R> removeFunc, Supplier<R> unconfiguredFunc) {
        // The "embed" property picks the branch by exact, case-sensitive match: "ADD" calls
        // addFunc, "REMOVE" calls removeFunc, and null or any other text (including "add") calls
        // unconfiguredFunc.
        if (getEmbedConfiguration(configuration) == null) {
            return unconfiguredFunc.get();
        } else if (getEmbedConfiguration(configuration).equals("ADD")) {
            return addFunc.get();
        } else if (getEmbedConfiguration(configuration).equals("REMOVE")) {
            return removeFunc.get();
        } else {
            return unconfiguredFunc.get();
        }
    }

    /**
     * @return either a {@link EnforceAtLeastOneEmbeddedArtCountStorageStrategy} or a {@link EnforceOneEmbeddedArtCountStorageStrategy} based on the configuration specified.
     * The default implementation is {@link EnforceAtLeastOneEmbeddedArtCountStorageStrategy}
     */
    @SuppressWarnings("hiding")
    static CoverArtStorageStrategy<ArtworkEmbeddedArtCountCompliance> createArtCountStrategy(MusicPolicyConfiguration configuration, final boolean shouldCreateBackups) {
        // Both strategies receive the same backup flag; which one is built follows
        // withArtCountConfiguration.
        return withArtCountConfiguration(configuration, () -> new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(shouldCreateBackups), () -> new EnforceOneEmbeddedArtCountStorageStrategy(shouldCreateBackups));
    }

    /**
     * Only the exact string "EXACTLY_ONE" selects enforceOne; null, "AT_LEAST_ONE" and any
     * unrecognised value all fall back to atLeastOne.
     */
    private static <R> R withArtCountConfiguration(MusicPolicyConfiguration configuration, Supplier<R> atLeastOne, Supplier<R> enforceOne) {
        if (getArtCountConfiguration(configuration) == null || getArtCountConfiguration(configuration).equals("AT_LEAST_ONE")) {
            return atLeastOne.get();
        } else if (getArtCountConfiguration(configuration).equals("EXACTLY_ONE")) {
            return enforceOne.get();
        }
        return atLeastOne.get();
    }

    /**
     * True only when the backups property is "true" ignoring case; absent means false.
     */
    boolean shouldCreateBackups() {
        return createBackups(configuration);
    }

    /**
     * Uses the same enabled check as createStorageStrategyInstallerWrapper, handing the parsed
     * allowed set and transcode target to configuredFunc.
     */
    static <R> R withCoverArtImageFormatConstraints(MusicPolicyConfiguration configuration, BiFunction<Set<ImageFormat>, ImageFormat, R> configuredFunc, Supplier<R> unconfiguredFunc) {
        Set<ImageFormat> allowableFormats = allowableFormats(configuration);

        if (!isAllowableImageFormatsEnabled(configuration)) {
            return unconfiguredFunc.get();
        }

        ImageFormat transcodeToFormat = getTranscodeToFormat(configuration);

        return configuredFunc.apply(allowableFormats, transcodeToFormat);
    }

    private Optional<CoverArtConstraints> createCoverArtMaxDataSizeConstraints() {
        // Yields the constraints of one maximum-data-size constraint, or an empty Optional when no
        // limit applies.
        return withMaxDataSizeConstraints(bytes -> Optional.of(new CoverArtMaximumDataSizeConstraint(bytes).getConstraints()), () -> java.util.Optional.empty());
    }

    private <R> R withMaxDataSizeConstraints(final Function<Long, R> configuredFunc, final Supplier<R> unconfiguredFunc) {
        String maxDataSize = getMaxDataSizeConfiguration(configuration);
        if (maxDataSize != null) {
            // A non-numeric value throws NumberFormatException out to the caller; nothing here
            // catches it.
            long parseLong = Long.parseLong(maxDataSize);
            // Long.MAX_VALUE counts as "no limit" and is treated the same as an absent property.
            if (parseLong == Long.MAX_VALUE) {
                return unconfiguredFunc.get();
            }
            return configuredFunc.apply(parseLong);
        }
        return unconfiguredFunc.get();
    }

    private static ImageFormat getTranscodeToFormat(MusicPolicyConfiguration config) {
        // The getter substitutes "jpg" when the property is absent.
        String transcodeTo = getTranscodeToImageFormatConfiguration(config);

        if (transcodeTo == null) {
            throw new NullPointerException("transcodeTo cannot be null if allowableImageFormats has been set");
        }

        // The lookup returns a Guava Optional, converted to java.util.Optional for the presence
        // check.
        java.util.Optional<ImageFormat> transcodeToFormat = com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.imageFormatForName(transcodeTo).toJavaUtil();
        if (!transcodeToFormat.isPresent()) {
            throw new IllegalArgumentException("Format " + transcodeTo + " is not supported");
        }
        return transcodeToFormat.get();
    }

    public static Set<ImageFormat> allowableFormats(MusicPolicyConfiguration config) {
        // Each entry is upper-cased and matched to an ImageFormat constant by name, so "jpg"
        // becomes "JPG" and matches ImageFormat.JPG. Names that match no constant are dropped
        // silently, so the set can be empty even when the list is not. Entries are not trimmed, so
        // " png" becomes " PNG" and never matches.
        Iterable<String> allowableImageFormatsConfiguration = Iterables.transform(getAllowableImageFormatsConfiguration(config), StringFunctions.TO_UPPER_CASE);
        Set<ImageFormat> allowableFormats = ImmutableList.copyOf(allowableImageFormatsConfiguration).stream()
                .map(EnumFunctions.getIfPresent(ImageFormat.class))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
        return allowableFormats;
    }

    private List<CoverArtConstraints> createCoverArtSizeConstraints() {
        // Produces at most one approximateSize constraint; the side that is not configured gets
        // the NOOP resolution bound, and the result is empty when neither side is configured or
        // the numbers fail to parse.
        return withSizingConstraints(
                min -> {
                    return ImmutableList.of(
                            CommonCoverArtConstraints.approximateSize(
                                    min,
                                    CoverArtPolicy.NOOP_MAX_RESOLUTION_CONSTRAINTS,
                                    10, 10));
                },
                max -> {
                    return ImmutableList.of(
                            CommonCoverArtConstraints.approximateSize(
                                    CoverArtPolicy.NOOP_MIN_RESOLUTION_CONSTRAINTS,
                                    max,
                                    10, 10));
                },
                (min, max) -> {
                    return ImmutableList.of(
                            CommonCoverArtConstraints.approximateSize(
                                    min,
                                    max,
                                    10, 10));
                },
                () -> {
                    return ImmutableList.of();
                });
    }

    private static List<String> getFilenamePrefixConfiguration(MusicPolicyConfiguration configuration) {
        // Empty pieces are dropped, so "folder,,cover" gives [folder, cover]; an absent property
        // gives an empty list. Pieces are not trimmed.
        return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings().split(
                Strings.nullToEmpty(configuration.getProperty("filenames"))));
    }

    private static String getCreateBackupsConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.CREATE_BACKUPS_CONFIGURATION_KEY.getValue());
    }

    static boolean getShrinkTooLargeArtworkAutomatically(MusicPolicyConfiguration configuration) {
        // Boolean.parseBoolean accepts only "true" in any letter case; absent or anything else is
        // false.
        return Boolean.parseBoolean(configuration.getProperty("shrinkTooLargeAutomatically"));
    }

    private static Optional<String> getMinWidthConfiguration(MusicPolicyConfiguration configuration) {
        // All four size getters return an empty Optional for an absent property and leave parsing
        // to their callers.
        return Optional.ofNullable(configuration.getProperty("approxMinWidth"));
    }

    private static Optional<String> getMinHeightConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.ofNullable(configuration.getProperty("approxMinHeight"));
    }

    private static Optional<String> getMaxWidthConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.ofNullable(configuration.getProperty("approxMaxWidth"));
    }

    private static Optional<String> getMaxHeightConfiguration(MusicPolicyConfiguration configuration) {
        return Optional.ofNullable(configuration.getProperty("approxMaxHeight"));
    }

    static boolean getUpgradeTooSmallArtworkAutomatically(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(configuration.getProperty("upgradeTooSmallAutomatically"));
    }

    private static String getMaxDataSizeConfiguration(MusicPolicyConfiguration configuration) {
        // Returned raw; withMaxDataSizeConstraints does the numeric parse.
        return configuration.getProperty(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY.getValue());
    }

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
        return configuration.getProperty(CoverArtPolicy.ART_COUNT_CONFIGURATION_KEY.getValue());
    }

    private static String getDontSaveColocatedFileConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty("dontSaveColocatedFile");
    }

    private static boolean isAllowableImageFormatsEnabled(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(configuration.getProperty("allowableImageFormatsEnabled"));
    }

    private static List<String> getAllowableImageFormatsConfiguration(MusicPolicyConfiguration configuration) {
        // An absent property defaults to "jpg,png,bmp,gif"; a property set to "" or "," splits to
        // an empty list, which validate rejects.
        Optional<String> optAllowableImgFormat = Optional.ofNullable(configuration.getProperty("allowableImageFormats"));
        return ImmutableList.copyOf(Splitter.on(",").omitEmptyStrings().split(
                Strings.nullToEmpty(optAllowableImgFormat.orElse("jpg,png,bmp,gif"))));
    }

    private static String getTranscodeToImageFormatConfiguration(MusicPolicyConfiguration configuration) {
        Optional<String> optTranscodeTo = Optional.ofNullable(configuration.getProperty("transcodeTo"));
        // Defaults to "jpg" when the property is absent.
        return optTranscodeTo.orElse("jpg");
    }

    public void validate(MusicPolicyConfiguration config) {
        // Checks the configuration passed in, not the one held by this instance.
        List<String> filenamePrefixConfiguration = getFilenamePrefixConfiguration(config);
        for (String filename : filenamePrefixConfiguration) {
            // Splitting drops only zero-length pieces, so a whitespace-only entry such as " "
            // survives and triggers this error.
            if (filename == null || filename.trim().length() <= 0) {
                if (filenamePrefixConfiguration == null || filename.trim().length() < 1) {
                    throw new IllegalArgumentException("Saved artwork filename must be at least one character. A good default is \"folder\".");
                }
            } else if (filename.contains(File.separator)) {
                throw new IllegalArgumentException("Filename prefix '" + filename + "' contains the file separator '" + File.separator + "', which is not allowed.");
            }
        }

        // Only presence and digits are checked; a value made of digits can still be too large for
        // Integer.parseInt, which withSizingConstraints then treats as unconfigured.
        throwIllegalArgIfNotNumber("approxMinWidth", getMinWidthConfiguration(config));
        throwIllegalArgIfNotNumber("approxMinHeight", getMinHeightConfiguration(config));
        throwIllegalArgIfNotNumber("approxMaxWidth", getMaxWidthConfiguration(config));
        throwIllegalArgIfNotNumber("approxMaxHeight", getMaxHeightConfiguration(config));

        if (getAllowableImageFormatsConfiguration(config) == null || getAllowableImageFormatsConfiguration(config).isEmpty()) {
            throw new IllegalArgumentException("At least one permitted image format must be specified.");
        }

        if (getTranscodeToImageFormatConfiguration(config) == null) {
            throw new IllegalArgumentException("You must specify a image format to transcode prohibited formats to.");
        }
    }

    /**
     * An absent value passes; a present one must satisfy StringUtils.isNumeric, which accepts only
     * digits, so "-5", "1.5", " 12" and "" are all rejected.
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
     * Add additional constraints to specific albumQuery based on the configuration of the policy strategy.
     *
     * @param query - input albumQuery to be modified.
     * @return modified albumQuery.
     */
    public AlbumQuery modifyAlbumQuery(AlbumQuery query) {
        // Collects zero or one size constraint followed by zero or one data-size constraint.
        List<CoverArtConstraints> constraints = ImmutableList.<CoverArtConstraints>builder()
                .addAll(createCoverArtSizeConstraints())
                .addAll(createCoverArtMaxDataSizeConstraints().map(ImmutableSet::of).orElseGet(ImmutableSet::of))
                .build();
        // All constraints travel together in a single CoverArtConstraintsProperty attached to the
        // query.
        return query.include(new Property[]{new CoverArtConstraintsProperty(Iterables.toArray(constraints, CoverArtConstraints.class))});
    }

    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
        // The missing-artwork check is always reported, whatever the configuration.
        ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.<ComplianceAssessmentIdentification>builder()
                .add(ArtworkMissingCompliance.MISSING);
        boolean minConfigured;
        boolean maxConfigured;
        // Size parsing can throw; on failure both sides count as unconfigured, matching the
        // fallback in withSizingConstraints so reported checks agree with applied constraints.
        try {
            minConfigured = isMinimumSizeConfigured();
            maxConfigured = isMaximumSizeConfigured();
        } catch (NumberFormatException e) {
            minConfigured = false;
            maxConfigured = false;
        }
        if (minConfigured) {
            builder.add(ArtworkResolutionCompliance.TOO_SMALL);
        }
        if (maxConfigured) {
            builder.add(ArtworkResolutionCompliance.TOO_LARGE);
        }
        // Reported only when a data-size limit exists and its constraints are not the very same
        // GENERIC_CONSTRAINTS instance (reference comparison). A non-numeric max data size throws
        // NumberFormatException from here.
        if (createCoverArtMaxDataSizeConstraints().map(maxData -> maxData != NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS).orElse(false)) {
            builder.add(ArtworkDataSizeCompliance.TOO_LARGE_KB);
        }

        if (isAllowableImageFormatsEnabled(configuration)) {
            builder.add(ArtworkImageFormatCompliance.INCORRECT_IMAGE_FORMAT);
        }

        // Suppliers are used only for the side effect; ART_COUNT is added only for the
        // "EXACTLY_ONE" setting.
        withArtCountConfiguration(configuration, () -> null, () -> {
            builder.add(ArtworkExistenceCompliance.ART_COUNT);
            return null;
        });
        return builder.build();
    }

    public MusicPolicyDescriptions<CoverArtCompliance, PolicyDescriptions.CoverArtPolicyDescription<CoverArtCompliance>> describePolicies() {
        MusicPolicyDescriptions.Builder builder = MusicPolicyDescriptions.builder();

        // Identity functions turn the file-save strategy into the configured filename list, empty
        // when colocated saving is off; copying materialises the lazy view.
        List<String> filenames = ImmutableList.copyOf(withFileSaveStrategy(
                filename -> filename,
                filename -> filename,
                Suppliers.ofInstance(ImmutableList.of())));
        // true is passed as the default when "filenameViewable" is absent.
        final boolean isFilenameViewable = Booleans.parseWithDefault(configuration.getProperty("filenameViewable"), true);

        // When filenames are viewable the description covers both file and embedded art; otherwise
        // only embedded art.
        MoreFunctions.Function2<List<String>, String, MusicPolicyDescriptions.Builder> activeForIsVisible = (files, embedVal) -> {
            PolicyDescriptions.Missing.MissingPolicyDescription active = isFilenameViewable
                    ? PolicyDescriptions.Missing.missingFileAndEmbed(files, embedVal, configuration)
                    : PolicyDescriptions.Missing.missingEmbed(embedVal, configuration);
            return builder.addActivePolicy(active);
        };

        MoreFunctions.Function2<List<String>, String, MusicPolicyDescriptions.Builder> inactiveForIsVisible = (files, embedVal) -> {
            return builder.addUnconfiguredPolicy(isFilenameViewable
                    ? PolicyDescriptions.Missing.missingFileAndEmbed(files, embedVal, configuration)
                    : PolicyDescriptions.Missing.missingEmbed(embedVal, configuration));
        };

        // With filenames, every embed setting gives an active missing-art policy, an unrecognised
        // embed value being described as "IGNORE". Without filenames, an unconfigured embed
        // setting lists the policy as unconfigured with "cover" and "ADD" as sample values.
        if (!filenames.isEmpty()) {
            withEmbeddedStrategy(
                    () -> activeForIsVisible.apply(filenames, "ADD"),
                    () -> activeForIsVisible.apply(filenames, "REMOVE"),
                    () -> activeForIsVisible.apply(filenames, "IGNORE"));
        } else {
            withEmbeddedStrategy(
                    () -> activeForIsVisible.apply(ImmutableList.of(), "ADD"),
                    () -> activeForIsVisible.apply(ImmutableList.of(), "REMOVE"),
                    () -> inactiveForIsVisible.apply(ImmutableList.of("cover"), "ADD"));
        }

        // "EXACTLY_ONE" marks the art-count policy active; every other value leaves it
        // unconfigured.
        withArtCountConfiguration(configuration,
                () -> builder.addUnconfiguredPolicy(PolicyDescriptions.EmbeddedArtCount.artCount(false, configuration)),
                () -> builder.addActivePolicy(PolicyDescriptions.EmbeddedArtCount.artCount(true, configuration))
        );

        // The configured side is described with the parsed dimension; the other side uses the
        // DEFAULT resolution constants, unlike createCoverArtSizeConstraints, which uses the NOOP
        // constants.
        withSizingConstraints(
                min -> builder.addActivePolicy(PolicyDescriptions.Resolution.minSize(min, configuration)).addUnconfiguredPolicy(PolicyDescriptions.Resolution.maxSize(CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS, configuration)),
                max -> builder.addUnconfiguredPolicy(PolicyDescriptions.Resolution.minSize(CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS, configuration)).addActivePolicy(PolicyDescriptions.Resolution.maxSize(max, configuration)),
                (min, max) -> builder.addActivePolicy(PolicyDescriptions.Resolution.minSize(min, configuration)).addActivePolicy(PolicyDescriptions.Resolution.maxSize(max, configuration)),
                () -> builder.addUnconfiguredPolicy(PolicyDescriptions.Resolution.minSize(CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS, configuration)).addUnconfiguredPolicy(PolicyDescriptions.Resolution.maxSize(CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS, configuration))
        );

        // Bytes come from the same parse as the applied constraint, so Long.MAX_VALUE is described
        // as unconfigured.
        withMaxDataSizeConstraints(
                bytes -> builder.addActivePolicy(PolicyDescriptions.DataSize.maxDataSize(bytes, configuration)),
                () -> builder.addUnconfiguredPolicy(PolicyDescriptions.DataSize.maxDataSize(configuration))
        );

        // When formats are not enforced, the description lists every ImageFormat.ACTUAL_FORMATS
        // entry with JPG as target.
        withCoverArtImageFormatConstraints(configuration,
                (allowed, target) -> builder.addActivePolicy(PolicyDescriptions.Formats.allowed(allowed, target, isAllowableImageFormatsEnabled(configuration), configuration)),
                () -> builder.addUnconfiguredPolicy(PolicyDescriptions.Formats.allowed(ImmutableSet.copyOf(ImageFormat.ACTUAL_FORMATS), ImageFormat.JPG, true, configuration))
        );

        if (shouldCreateBackups()) {
            builder.addActivePolicy(PolicyDescriptions.Backups.takeBackups());
        } else {
            builder.addUnconfiguredPolicy(PolicyDescriptions.Backups.takeBackups());
        }
        // The change-art and alternatives policies are always listed as active but unconfigured.
        builder.addActiveButUnconfiguredPolicy(PolicyDescriptions.ChangeArt.changeArt());
        builder.addActiveButUnconfiguredPolicy(PolicyDescriptions.ChangeArt.alternatives(configuration));
        return builder.build();
    }

    private <R> R withSizingConstraints(final Function<Dimension2D, R> minConfiguredFunc, final Function<Dimension2D, R> maxConfiguredFunc,
                                        final BiFunction<Dimension2D, Dimension2D, R> bothConfiguredFunc, final Supplier<R> unconfiguredFunc) {
        // Reads all four size properties from the held configuration and defers to the static
        // decision below.
        Optional<String> minWidth = getMinWidthConfiguration(configuration);
        Optional<String> minHeight = getMinHeightConfiguration(configuration);
        Optional<String> maxWidth = getMaxWidthConfiguration(configuration);
        Optional<String> maxHeight = getMaxHeightConfiguration(configuration);
        return withSizingConstraints(minConfiguredFunc, maxConfiguredFunc, bothConfiguredFunc, unconfiguredFunc, minWidth, minHeight, maxWidth, maxHeight);
    }

    public static <R> R withSizingConstraints(final Function<Dimension2D, R> minConfiguredFunc, final Function<Dimension2D, R> maxConfiguredFunc,
                                              final BiFunction<Dimension2D, Dimension2D, R> bothConfiguredFunc, final Supplier<R> unconfiguredFunc, Optional<String> minWidth,
                                              Optional<String> minHeight, Optional<String> maxWidth, Optional<String> maxHeight) {

        // Each side counts as configured only when both its width and height are present and
        // neither equals that side's NOOP width. E.g. approxMinWidth "300", approxMinHeight "300"
        // with no max settings calls minConfiguredFunc with a 300x300 dimension (assuming 300 is
        // not the NOOP min width). A side with only one of its two values set counts as
        // unconfigured.
        try {
            if (isMinimumSizeConfigured(minWidth, minHeight) && !isMaximumSizeConfigured(maxWidth, maxHeight)) {
                return minConfiguredFunc.apply(new CoverArtDimension(Integer.parseInt(minWidth.get()), Integer.parseInt(minHeight.get())));
            }

            if (!isMinimumSizeConfigured(minWidth, minHeight) && isMaximumSizeConfigured(maxWidth, maxHeight)) {
                return maxConfiguredFunc.apply(new CoverArtDimension(Integer.parseInt(maxWidth.get()), Integer.parseInt(maxHeight.get())));
            }

            if (isMinimumSizeConfigured(minWidth, minHeight) && isMaximumSizeConfigured(maxWidth, maxHeight)) {
                return bothConfiguredFunc.apply(
                        new CoverArtDimension(Integer.parseInt(minWidth.get()), Integer.parseInt(minHeight.get())),
                        new CoverArtDimension(Integer.parseInt(maxWidth.get()), Integer.parseInt(maxHeight.get())));
            }
            return unconfiguredFunc.get();
        } catch (NumberFormatException e) {
            LOG.warn("Failed to parse cover art width and height constraints. Will not apply any constraints", e);
            return unconfiguredFunc.get();
        }
    }

    private boolean isMinimumSizeConfigured() {
        Optional<String> minWidth = getMinWidthConfiguration(configuration);
        Optional<String> minHeight = getMinHeightConfiguration(configuration);
        return isMinimumSizeConfigured(minWidth, minHeight);
    }

    protected static boolean isMinimumSizeConfigured(Optional<String> minWidth, Optional<String> minHeight) {
        // The NOOP minimum's width, cast to int, is the default compared against both width and
        // height.
        int defaultSize = (int) CoverArtPolicy.NOOP_MIN_RESOLUTION_CONSTRAINTS.getWidth();
        return isSizeConfigured(minWidth, minHeight, defaultSize);
    }

    protected static boolean isMaximumSizeConfigured(Optional<String> w, Optional<String> h) {
        int defaultSize = (int) CoverArtPolicy.NOOP_MAX_RESOLUTION_CONSTRAINTS.getWidth();
        return isSizeConfigured(w, h, defaultSize);
    }

    protected static boolean isSizeConfigured(Optional<String> w, Optional<String> h, int defaultSize) {
        // The && order means parsing happens only when both values are present; a present
        // non-integer throws NumberFormatException to the caller.
        return w.isPresent() && h.isPresent() && !sizeIsDefault(defaultSize, w.get(), h.get());
    }

    private boolean isMaximumSizeConfigured() {
        Optional<String> maxWidth = getMaxWidthConfiguration(configuration);
        Optional<String> maxHeight = getMaxHeightConfiguration(configuration);
        return isMaximumSizeConfigured(maxWidth, maxHeight);
    }

    /**
     * A single match is enough: with default D, sizes ("D", "500") count as default, so that side
     * is reported as unconfigured.
     */
    private static boolean sizeIsDefault(int defaultSize, String... sizes) {
        for (String size : sizes) {
            if (Integer.parseInt(size) == defaultSize) {
                return true;
            }
        }
        return false;
    }
}
