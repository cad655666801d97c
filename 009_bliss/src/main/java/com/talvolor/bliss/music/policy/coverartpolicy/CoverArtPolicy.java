/*
 * Turns string properties from a MusicPolicyConfiguration into cover art constraint assessors,
 * storage strategies and a response decorator, and packages them for enforcement. enforce builds
 * the size and data-size assessors, then a function that, for each album, combines an optional
 * colocated-file strategy and an optional embedded strategy into an AlbumStorageStrategy, all
 * wrapped in an AutomaticFixerCoverArtCommand. The configuration field is shared by every builder
 * and is read when each builder runs, so the result depends on what updateConfiguration last set.
 * getContext and getAppliedComplianceAssessmentTypes read the same configuration to expose the
 * lookup supplier, HTTP settings, decorator and the assessment types in force.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.EmptyMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedButShouldntBeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedDataSizeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedMissingArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooLargeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooSmallAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooSmallCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AssessmentBasedResponseDecorator;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseDecorator;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.AggregateLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CoverArtPolicy extends DefaultMusicPolicy {
    private static final Logger LOG = Logger.getLogger(CoverArtPolicy.class);

    public static final String FILENAME_CONFIGURATION_KEY = "filename";
    public static final String FILENAME_VIEWABLE_KEY = "filenameViewable";

    /**
     * Whether cover art should be embedded in tracks.
     */
    public static final String EMBED_COVER_ART_CONFIGURATION_KEY = "embed";

    /**
     * Indicates that whether a track is missing cover art or is embedded in the track
     * data should be ignored.
     */
    public static final String EMBED_IGNORE = "IGNORE";
    public static final String EMBED_REMOVE = "REMOVE";

    /**
     * Indicates we should embed the temporary artwork file into the music file
     */
    public static final String EMBED_ADD = "ADD";
    public static final String CREATE_BACKUPS_CONFIGURATION_KEY = "createBackups";
    public static final String APPROX_MIN_WIDTH_CONFIGURATION_KEY = "approxMinWidth";
    public static final String APPROX_MIN_HEIGHT_CONFIGURATION_KEY = "approxMinHeight";
    public static final String APPROX_MAX_WIDTH_CONFIGURATION_KEY = "approxMaxWidth";
    public static final String APPROX_MAX_HEIGHT_CONFIGURATION_KEY = "approxMaxHeight";

    /**
     * The policy will attempt to upgrade artwork which is below
     * the minimum threshold.
     */
    public static final String UPGRADE_TOO_SMALL_AUTOMATICALLY_CONFIGURATION_KEY = "upgradeTooSmallAutomatically";

    /**
     * The policy will attempt to shrink down artwork which is above
     * the maximum threshold.
     */
    public static final String SHRINK_TOO_LARGE_AUTOMATICALLY_CONFIGURATION_KEY = "shrinkTooLargeAutomatically";
    public static final String MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY = "maxDataSizeBytes";

    /**
     * This is Long.MAX_VALUE written as a string; createCoverArtMaxDataSizeConstraints treats
     * exactly that value as no data-size limit at all.
     */
    public static final String MAX_DATA_SIZE_DEFAULT = "9223372036854775807"; // How very generous...

    /**
     * This configuration value controls how many embedded cover art images the
     * {@link CoverArtPolicy} ensures exist in a file.
     */
    public static final String ART_COUNT_CONFIGURATION_KEY = "artCount";
    public static final String ART_COUNT_AT_LEAST_ONE = "AT_LEAST_ONE";
    public static final String ART_COUNT_EXACTLY_ONE = "EXACTLY_ONE";

    public static final String DEFAULT_DESTINATION_FILENAME_PREFIX = "cover";

    /**
     * Delegates to HttpClientConfigurations.fromPlatform, the same call getContext makes when it
     * builds its HTTP configuration.
     */
    protected static HttpClientConfiguration defaultHttpConfig(Platform platform) {
        return HttpClientConfigurations.fromPlatform(platform);
    }

    public static final MusicPolicyName NAME = MusicPolicyName.valueOf(CoverArtPolicy.class
            .getName());
    /**
     * Starts as an empty configuration for this policy's name, so builders called before
     * updateConfiguration read from a non-null object; updateConfiguration replaces it wholesale.
     */
    private MusicPolicyConfiguration configuration = EmptyMusicPolicyConfiguration
            .forPolicy(CoverArtPolicy.NAME);

    /**
     * Kept as a supplier and not as a value, so get() is called each time the context asks for the
     * lookup strategy.
     */
    private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;

    public static final String DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY = "dontSaveColocatedFile";

    public static final String OVERWRITE_EXISTING_CONFIGURATION_KEY = "overwriteExisting";

    /**
     * Indicates that cover art files should be overwritten automatically. Equivalent to
     * a value of {@code true}. See {@link #OVERWRITE_EXISTING_NEVER}.
     */
    public static final String OVERWRITE_EXISTING_AUTOMATICALLY = "AUTOMATICALLY";

    /**
     * Indicates that cover art files should be overwritten automatically, taking a backup of the existing image first.
     */
    public static final String OVERWRITE_EXISTING_AUTOMATICALLY_WITH_BACKUP = "AUTOMATICALLY_WITH_BACKUP";

    /**
     * Indicates that cover art files should never be overwritten; Equivalent to {@code false}. See
     * {@link #OVERWRITE_EXISTING_AUTOMATICALLY}.
     */
    public static final String OVERWRITE_EXISTING_NEVER = "NEVER";

    /**
     * The varargs strategies are merged into one AggregateLookupStrategy, which the next
     * constructor then wraps in a fixed supplier.
     */
    public CoverArtPolicy(WebCoverArtLookupStrategy... lookupStrategies) {
        this(new AggregateLookupStrategy(lookupStrategies));
    }

    /**
     * Suppliers.ofInstance returns this same instance on every get().
     */
    CoverArtPolicy(WebCoverArtLookupStrategy lookupStrategy) {
        this(Suppliers.ofInstance(lookupStrategy));
    }

    /**
     * The supplier is stored without being called; it is first evaluated when a caller asks the
     * context for the lookup strategy.
     */
    public CoverArtPolicy(Supplier<WebCoverArtLookupStrategy> coverArtLookupSupplier) {
        this.lookupStrategy = coverArtLookupSupplier;
    }

    @Override
    public PolicyCommand enforce() {
        return doEnforcement();
    }

    private PolicyCommand doEnforcement() {
        // Built in order size, then data size; the size assessor is built a second time on the
        // next line and passed to the album strategy on its own as well as inside this list.
        Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints = createCoverArtConstraints();
        CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints = createCoverArtSizeConstraints();
        // Only the function is built here; no album strategy exists until the command applies it
        // to an album.
        Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy = createStorageStrategy(constraints, sizeConstraints);

        return new AutomaticFixerCoverArtCommand(getPlatform(), storageStrategy);
    }

    /**
     * Returns true when the name is null or has zero length, and false for any other name,
     * including one made only of spaces.
     */
    private boolean validateNameBeforeAttemptingDownload(Album album) {
        return album.getName() == null || album.getName().length() == 0;
    }


    private static String getFilenamePrefixConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.FILENAME_CONFIGURATION_KEY);
    }

    private static String getCreateBackupsConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.CREATE_BACKUPS_CONFIGURATION_KEY);
    }

    /**
     * Gets whether or not artwork that is too large should be shrunk down.
     *
     * @param configuration The configuration whose value should be returned.
     * @return {@code true} if the policy should attempt to shrink artwork which is too large.
     *         Otherwise, {@code false}.
     */
    private static boolean getShrinkTooLargeArtworkAutomatically(MusicPolicyConfiguration configuration) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key or
        // any other text means false.
        return Boolean.parseBoolean(configuration.getProperty(CoverArtPolicy.SHRINK_TOO_LARGE_AUTOMATICALLY_CONFIGURATION_KEY));
    }

    /**
     * Gets the min width from the given configuration.
     *
     * @param configuration The configuration whose value should be returned.
     * @return The minimum width in pixels which artwork should be, or {@code null} if not configured.
     */
    private static String getMinWidthConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.APPROX_MIN_WIDTH_CONFIGURATION_KEY);
    }

    /**
     * Gets the min height from the given configuration.
     *
     * @param configuration The configuration whose value should be returned.
     * @return The minimum height in pixels which artwork should be, or {@code null} if not configured.
     */
    private static String getMinHeightConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.APPROX_MIN_HEIGHT_CONFIGURATION_KEY);
    }

    /**
     * Gets the max width from the given configuration.
     *
     * @param configuration The configuration whose value should be returned.
     * @return The maximum width in pixels which artwork should be, or {@code null} if not configured.
     */
    private static String getMaxWidthConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.APPROX_MAX_WIDTH_CONFIGURATION_KEY);
    }

    /**
     * Gets the max height from the given configuration.
     *
     * @param configuration The configuration whose value should be returned.
     * @return The maximum height in pixels which artwork should be, or {@code null} if not configured.
     */
    private static String getMaxHeightConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.APPROX_MAX_HEIGHT_CONFIGURATION_KEY);
    }

    private static boolean getUpgradeTooSmallArtworkAutomatically(MusicPolicyConfiguration configuration) {
        // Same parsing as the shrink flag: only "true", ignoring case, turns automatic upgrading
        // on.
        return Boolean.parseBoolean(configuration.getProperty(CoverArtPolicy.UPGRADE_TOO_SMALL_AUTOMATICALLY_CONFIGURATION_KEY));
    }

    private static String getMaxDataSizeConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY);
    }

    /**
     * A missing key parses as false, so by default the colocated file is saved.
     */
    private boolean dontSaveColocatedFile(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(getDontSaveColocatedFileConfiguration(configuration));
    }

    /**
     * A missing key parses as false, so backups are off unless the value is "true".
     */
    private boolean createBackups(MusicPolicyConfiguration configuration) {
        return Boolean.parseBoolean(getCreateBackupsConfiguration(configuration));
    }

    private static String getEmbedConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.EMBED_COVER_ART_CONFIGURATION_KEY);
    }

    private static String getArtCountConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.ART_COUNT_CONFIGURATION_KEY);
    }

    private static String getDontSaveColocatedFileConfiguration(MusicPolicyConfiguration configuration) {
        return configuration.getProperty(CoverArtPolicy.DONT_SAVE_COLOCATED_FILE_CONFIGURATION_KEY);
    }

    private Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> createStorageStrategy(
            final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
            final CoverArtConstraintsAssessor<CoverArtSizeConstraints> sizeConstraints) {
        return new Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>>() {
            @Override
            public CoverArtStorageStrategy<AlbumCoverArtAssessment> apply(Album album) {
                // A set, so an equal strategy is only added once; it ends up with zero, one or two
                // entries, and HashSet iteration means the array order is not the order they were
                // added.
                Set<CoverArtStorageStrategy> saveStrategies = new HashSet<>();

                saveStrategies.addAll(createColocatedFileSaveStrategy(album));
                saveStrategies.addAll(createEmbeddedSaveStrategy(album));

                // The response decorator and platform are fetched here, inside apply, so each
                // album gets values from the configuration current at that moment.
                return new AlbumStorageStrategy(constraints, sizeConstraints, createResponseDecorator(), getPlatform(), saveStrategies.toArray(new CoverArtStorageStrategy[saveStrategies.size()]));
            }

        };
    }

    private ResponseDecorator createResponseDecorator() {
        // Every assessment starts as manual; missing-art responses are trusted and
        // embedded-but-shouldn't-be assessments are fixed automatically whatever the configuration
        // says.
        AssessmentBasedResponseDecorator responseDecorator = AssessmentBasedResponseDecorator.allManual()
                .trustResponse(MissingArtCoverArtAssessment.class)
                .automaticFrom(EmbeddedButShouldntBeAssessment.class);

        // Each call's result is reassigned, so the chain works whether automaticFrom changes this
        // decorator or returns a new one.
        if (getShrinkTooLargeArtworkAutomatically(configuration)) {
            responseDecorator = responseDecorator.automaticFrom(TooLargeCoverArtAssessment.class);
        }

        // With both flags "true", too-large and too-small art are added to the automatic set
        // alongside embedded-but-shouldn't-be.
        if (getUpgradeTooSmallArtworkAutomatically(configuration)) {
            responseDecorator = responseDecorator.automaticFrom(TooSmallCoverArtAssessment.class);
        }
        return responseDecorator;
    }

    private Collection<? extends CoverArtStorageStrategy> createColocatedFileSaveStrategy(Album album) {
        // Only a value of "true" for dontSaveColocatedFile skips the colocated file; otherwise
        // exactly one strategy is returned.
        if (!dontSaveColocatedFile(configuration)) {
            String property = getFilenamePrefixConfiguration(configuration);

            // Only a null prefix falls back to "cover"; an empty or blank string is passed through
            // unchanged.
            if (property == null) {
                property = DEFAULT_DESTINATION_FILENAME_PREFIX;
            }

            // The constraints are built again from the current configuration here, not taken from
            // those passed into the storage function.
            return Collections.singleton((CoverArtStorageStrategy) new PrefixedColocatedFileSaveStrategy(
                    album,
                    property,
                    createCoverArtConstraints(),
                    getTaggedModel(),
                    shouldCreateBackups()));
        }
        return Collections.emptySet();
    }

    /**
     * The factories are static nested classes, so they capture only the values passed to them and
     * not the policy; AddArtFactory therefore receives the configuration explicitly.
     */
    private static class CommonCoverArtSaveStrategyFactories {
        private static class AddArtFactory implements CoverArtSaveStrategyFactory {
            private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
            private final boolean shouldCreateBackups;
            private final MusicPolicyConfiguration config;

            public AddArtFactory(Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
                                 boolean shouldCreateBackups,
                                 MusicPolicyConfiguration config) {
                this.constraints = constraints;
                this.shouldCreateBackups = shouldCreateBackups;
                this.config = config;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                // The art-count strategy is chosen per track from the stored configuration, using
                // the same backup flag as the embed strategy.
                return new EmbedArtCoverSaveStrategy(track, constraints, createArtCountStrategy(config, track, shouldCreateBackups), shouldCreateBackups);
            }

        }

        private static class RemoveArtFactory implements CoverArtSaveStrategyFactory {
            private final boolean shouldCreateBackups;

            public RemoveArtFactory(boolean shouldCreateBackups) {
                this.shouldCreateBackups = shouldCreateBackups;
            }

            @Override
            public CoverArtStorageStrategy createSaveStrategy(Track track) {
                // Removal takes only the track and backup flag; no constraints apply when art is
                // being stripped out.
                return new RemoveEmbeddedArtCoverSaveStrategy(track, shouldCreateBackups);
            }
        }
    }

    private Collection<? extends CoverArtStorageStrategy> createEmbeddedSaveStrategy(Album album) {

        // A missing embed key or "ADD" gives the composite add strategy, "REMOVE" gives the lazy
        // removal strategy, and anything else, such as "IGNORE" or a lowercase "add", gives none,
        // since equals is case-sensitive.
        if (getEmbedConfiguration(configuration) == null || getEmbedConfiguration(configuration).equals(CoverArtPolicy.EMBED_ADD)) {
            return Collections.singleton((CoverArtStorageStrategy) new CompositeEmbeddedCoverArtStorageStrategy(
                    new CommonCoverArtSaveStrategyFactories.AddArtFactory(createCoverArtConstraints(), shouldCreateBackups(), configuration),
                    album));
        } else if (getEmbedConfiguration(configuration).equals(CoverArtPolicy.EMBED_REMOVE)) {
            return Collections.singleton((CoverArtStorageStrategy) new LazyCoverArtSaveStrategy(new CommonCoverArtSaveStrategyFactories.RemoveArtFactory(shouldCreateBackups()), album));
        } else {
            return Collections.emptySet();
        }
    }

    private static CoverArtStorageStrategy createArtCountStrategy(MusicPolicyConfiguration configuration, Track track, boolean shouldCreateBackups) {
        // A missing value, "AT_LEAST_ONE" and any unrecognised text all pick the at-least-one
        // strategy; only an exact "EXACTLY_ONE" picks the one-image strategy, which is not given
        // the backup flag.
        if (getArtCountConfiguration(configuration) == null || getArtCountConfiguration(configuration).equals(CoverArtPolicy.ART_COUNT_AT_LEAST_ONE)) {
            return new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(track, shouldCreateBackups);
        } else if (getArtCountConfiguration(configuration).equals(CoverArtPolicy.ART_COUNT_EXACTLY_ONE)) {
            return new EnforceOneEmbeddedArtCountStorageStrategy(track);
        } else {
            return new EnforceAtLeastOneEmbeddedArtCountStorageStrategy(track, shouldCreateBackups);
        }
    }

    private boolean shouldCreateBackups() {
        return createBackups(configuration);
    }


    private Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> createCoverArtConstraints() {
        // The list always has two entries, size then data size, even when both are no-constraint
        // assessors.
        return ImmutableList.of(createCoverArtSizeConstraints(), createCoverArtMaxDataSizeConstraints());
    }

    private CoverArtConstraintsAssessor<CoverArtConstraints> createCoverArtMaxDataSizeConstraints() {
        String maxDataSize = getMaxDataSizeConfiguration(configuration);

        if (maxDataSize != null) {
            // A non-numeric value makes Long.parseLong throw NumberFormatException, which this
            // method lets propagate.
            long parseLong = Long.parseLong(maxDataSize);

            // Long.MAX_VALUE maps to the shared GENERIC_CONSTRAINTS instance, which
            // getAppliedComplianceAssessmentTypes checks by identity; for example "500000" becomes
            // a 500000-byte limit.
            return parseLong == Long.MAX_VALUE ?
                    NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS :
                    new CoverArtMaximumDataSizeConstraint(parseLong);
        } else {
            return NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS;
        }
    }

    /**
     * Both keys must be present, and a minimum of 0 by 0 counts as not configured; for example
     * width "0" and height "300" gives true.
     */
    private boolean isMinimumSizeConfigured() {
        String minWidth = getMinWidthConfiguration(configuration);
        String minHeight = getMinHeightConfiguration(configuration);
        if (minWidth == null || minHeight == null) {
            return false;
        }

        int iMinWidth = Integer.parseInt(minWidth);
        int iMinHeight = Integer.parseInt(minHeight);

        return iMinWidth != 0 || iMinHeight != 0;
    }

    /**
     * Both keys must be present, and Integer.MAX_VALUE for both counts as not configured; for
     * example width "2147483647" with height "1000" gives true.
     */
    private boolean isMaximumSizeConfigured() {
        String maxWidth = getMaxWidthConfiguration(configuration);
        String maxHeight = getMaxHeightConfiguration(configuration);
        if (maxWidth == null || maxHeight == null) {
            return false;
        }

        int iMaxHeight = Integer.parseInt(maxHeight);
        int iMaxWidth = Integer.parseInt(maxWidth);

        return iMaxWidth != Integer.MAX_VALUE || iMaxHeight != Integer.MAX_VALUE;
    }

    private CoverArtConstraintsAssessor<CoverArtSizeConstraints> createCoverArtSizeConstraints() {
        String minWidth = getMinWidthConfiguration(configuration);
        String minHeight = getMinHeightConfiguration(configuration);
        String maxWidth = getMaxWidthConfiguration(configuration);
        String maxHeight = getMaxHeightConfiguration(configuration);

        // All four keys must be present; if any one is missing, no size constraint is applied.
        if (minWidth != null && minHeight != null && maxWidth != null && maxHeight != null) {
            try {
                // A parse failure in these calls, or in the helper checks below, which parse the
                // same strings again, is caught and logged instead of propagating.
                int iMinWidth = Integer.parseInt(minWidth);
                int iMinHeight = Integer.parseInt(minHeight);
                int iMaxHeight = Integer.parseInt(maxHeight);
                int iMaxWidth = Integer.parseInt(maxWidth);

                // Only when the minimum is 0 by 0 and the maximum is Integer.MAX_VALUE by
                // Integer.MAX_VALUE is the shared no-constraint instance returned; any other
                // values build an approximate assessor.
                if (!isMinimumSizeConfigured() && !isMaximumSizeConfigured()) {
                    return NoConstraintsCoverArtConstraintsAssessor.SIZE_CONSTRAINTS;
                } else {
                    return new ApproximateDimensionsCoverArtConstraintsAssessor(
                            new CoverArtDimension(iMinWidth, iMinHeight),
                            new CoverArtDimension(iMaxWidth, iMaxHeight),
                            10 // Fixed, not configurable.
                            );
                }
            } catch (NumberFormatException e) {
                // After logging, control falls through to the no-constraint size assessor at the
                // end of the method.
                LOG.warn("Failed to parse cover art width and height constraints. Will not apply any constraints", e);
            }
        }
        return NoConstraintsCoverArtConstraintsAssessor.SIZE_CONSTRAINTS;
    }

    @Override
    public void updateConfiguration(MusicPolicyConfiguration configuration) {
        // Strategies and contexts built after this call read the new configuration, including the
        // storage function built earlier, since it reads the field each time it is applied.
        this.configuration = configuration;
    }

    /**
     * Throws IllegalArgumentException unless the filename prefix is non-blank and free of
     * File.separator, and unless all four dimension values pass the digit-only check.
     */
    public void validateConfiguration(MusicPolicyConfiguration config) {
        String filenamePrefixConfiguration = getFilenamePrefixConfiguration(config);

        if (filenamePrefixConfiguration != null && filenamePrefixConfiguration.trim().length() > 0) {
            // File.separator depends on the platform, so on a system using "/" a prefix such as
            // "art/cover" is rejected.
            if (filenamePrefixConfiguration.contains(File.separator)) {
                throw new IllegalArgumentException("Filename prefix '" + filenamePrefixConfiguration + "' contains the file separator '"
                        + File.separator + "', which is not allowed.");
            }
        } else {
            // Reached only for a null, empty or whitespace-only prefix, so this branch always
            // throws.
            if (filenamePrefixConfiguration == null || filenamePrefixConfiguration.trim().length() < 1) {
                throw new IllegalArgumentException("Saved artwork filename must be at least one character. A good default is \"folder\".");
            }
        }

        throwIllegalArgIfNotNumber(CoverArtPolicy.APPROX_MIN_WIDTH_CONFIGURATION_KEY, getMinWidthConfiguration(config));
        throwIllegalArgIfNotNumber(CoverArtPolicy.APPROX_MIN_HEIGHT_CONFIGURATION_KEY, getMinHeightConfiguration(config));
        throwIllegalArgIfNotNumber(CoverArtPolicy.APPROX_MAX_WIDTH_CONFIGURATION_KEY, getMaxWidthConfiguration(config));
        throwIllegalArgIfNotNumber(CoverArtPolicy.APPROX_MAX_HEIGHT_CONFIGURATION_KEY, getMaxHeightConfiguration(config));
    }

    private void throwIllegalArgIfNotNumber(String name, String toTest) {
        // Commons Lang isNumeric accepts only digits: null fails, "-5" fails, and an empty string
        // passes.
        if (!StringUtils.isNumeric(toTest)) {
            throw new IllegalArgumentException(name + " is not an integer, was '" + toTest + "'");
        }
    }

    public String getFriendlyName() {
        return "Cover art";
    }

    @Override
    public PolicyContext getContext() {
        // A new context is built on every call, and each of its methods computes its value on
        // demand instead of holding a copy.
        return new CoverArtPolicyContext() {

            @Override
            public WebCoverArtLookupStrategy getWebCoverArtLookupStrategy() {
                // Calls the supplier each time, so a supplier that creates new objects yields a
                // fresh strategy per call.
                return lookupStrategy.get();
            }

            @Override
            public HttpClientConfiguration getHttpConfiguration() {
                // The platform is read when this method runs, not when the context was created.
                return HttpClientConfigurations.fromPlatform(CoverArtPolicy.this.getPlatform());
            }

            @Override
            public ResponseDecorator getResponseDecorator() {
                // Builds a new decorator from the configuration current at call time.
                return createResponseDecorator();
            }
        };
    }

    @Override
    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
        // Missing art is always reported; the other types are added only when their limits are
        // configured.
        ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.<ComplianceAssessmentIdentification>builder()
                .add(GroupedMissingArtAssessment.MISSING);

        if (isMinimumSizeConfigured()) {
            builder = builder.add(GroupedTooSmallAssessment.TOO_SMALL);
        }

        if (isMaximumSizeConfigured()) {
            builder = builder.add(GroupedTooLargeAssessment.TOO_LARGE);
        }

        // Identity comparison with the shared instance: any data-size value other than
        // Long.MAX_VALUE adds the TOO_LARGE_KB type, and a non-numeric value throws here.
        if (createCoverArtMaxDataSizeConstraints() != NoConstraintsCoverArtConstraintsAssessor.GENERIC_CONSTRAINTS) {
            builder = builder.add(GroupedDataSizeAssessment.TOO_LARGE_KB);
        }

        return builder.build();
    }
}
