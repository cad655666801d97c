/*
 * Builds the cover-art policy descriptions: embedded art count, backups, missing art, data size,
 * resolution, image formats, and the change-art and alternatives parts. Each factory sets up a
 * PolicyDescription builder with inputs, a function from the current inputs to compliance
 * assessors, a response chooser, an automation mode and compliance strings. It then wraps the
 * result in a CoverArtPolicyDescription, which also carries a predicate for filtering cover-art
 * lookup results. Storage strategies come from the MusicPolicyConfiguration; when that yields
 * none, a default set of "cover" and "folder" file strategies plus embedded art is used.
 * Constraint assessors run over those strategies and reduce the per-image results to one
 * album-wide compliance using the folds in SerializableFunctions.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessment;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.info.CoverArtResult;
import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.music.policy.ComplianceAssessor;
import com.talvolor.bliss.music.policy.ComplianceRemediationStrategy;
import com.talvolor.bliss.music.policy.ComplianceStrings;
import com.talvolor.bliss.music.policy.ComplianceStrings.DefaultKeyLookup;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyDescription.Automation;
import com.talvolor.bliss.music.policy.PolicyDescription.BuilderTupled;
import com.talvolor.bliss.music.policy.PolicyDescription.CommonComplianceStrings;
import com.talvolor.bliss.music.policy.PolicyDescription.NoInputBuilder;
import com.talvolor.bliss.music.policy.PolicyDescription.PolicyDescription1;
import com.talvolor.bliss.music.policy.PolicyDescription.PolicyDescriptionTupled;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.bliss.music.policy.PolicyInput.Input;
import com.talvolor.bliss.music.policy.PolicyInput.InputValue;
import com.talvolor.bliss.music.policy.PolicyInput.ListInput;
import com.talvolor.bliss.music.policy.PolicyInput.MultiChoiceInput;
import com.talvolor.bliss.music.policy.PolicyInput.MultiStringInput;
import com.talvolor.bliss.music.policy.RemediatingComplianceAssessorExecutor;
import com.talvolor.bliss.music.policy.RemediatingResponseChooser;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkDataSizeCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkEmbeddedArtCountCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistenceCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkImageFormatCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkIncorrectlyEmbeddedCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkResolutionCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.AssessmentVisitors;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.AssessmentVisitors.ArtworkSizeAssessmentVisitor;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ChangeAlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtAlternativesPart;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.AllowableFormatsCoverArtImageFormatConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.lang.Throwables;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.function.MoreFunctions.Function2;
import com.talvolor.util.function.MoreFunctions.Function3;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;

import io.vavr.API;
import io.vavr.CheckedFunction1;
import io.vavr.Tuple1;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import scala.Tuple4;

import static com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPredicates.IS_NON_COMPLIANT;
import static com.talvolor.bliss.music.conceptual.model.ComplianceStateUtils.complianceAscendingComparator;
import static com.talvolor.bliss.music.policy.ComplianceExecutions.free;
import static com.talvolor.bliss.music.policy.ComplianceRemediationStrategy.executeResponses;
import static com.talvolor.bliss.music.policy.ComplianceRemediationStrategy.noRemediation;
import static com.talvolor.bliss.music.policy.PolicyDescription.CommonComplianceStrings.resourceBundleComplianceStrings;
import static com.talvolor.bliss.music.policy.PolicyInput.ConfigUpdaters.defaultStringConfigUpdater;
import static com.talvolor.bliss.music.policy.PolicyInput.ConfigUpdaters.updateSingleValue;
import static com.talvolor.bliss.music.policy.RemediatingResponseChooser.all;
import static com.talvolor.bliss.music.policy.RemediatingResponseChooser.filter;
import static com.talvolor.bliss.music.policy.RemediatingResponseChooser.first;
import static com.talvolor.bliss.music.policy.RemediatingResponseChooser.none;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtComplianceAssessors.forConstraints;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.DEFAULT_MAX_RESOLUTION_CONSTRAINTS;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.DEFAULT_MIN_RESOLUTION_CONSTRAINTS;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.NOOP_MAX_RESOLUTION_CONSTRAINTS;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.NOOP_MIN_RESOLUTION_CONSTRAINTS;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.createArtCountStrategy;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.getShrinkTooLargeArtworkAutomatically;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.getUpgradeTooSmallArtworkAutomatically;
import static com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyConfigurationParser.withCoverArtImageFormatConstraints;
import static com.talvolor.util.StringUtils.joinWithLast;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Tuple;
import static io.vavr.API.unchecked;

/**
 * Namespace of static factories and nested factory classes; each public factory builds a new
 * description from its arguments and configuration on every call.
 */
public class PolicyDescriptions {
    /**
     * A policy description that, besides what PolicyDescription offers, supplies a predicate used
     * to filter cover-art lookup results; unless a builder sets one, the predicate accepts every
     * result.
     */
    public interface CoverArtPolicyDescription<C extends CoverArtCompliance> extends PolicyDescription<C> {
        /**
         * Wraps an already configured builder; everything except the lookup filter must be set on
         * wrappedBuilder before it is passed here.
         */
        static <C extends CoverArtCompliance, B extends PolicyDescription.Builder<C, B>> CoverArtPolicyDescriptionBuilder<C, B> builder(B wrappedBuilder) {
            return new CoverArtPolicyDescriptionBuilder<>(wrappedBuilder);
        }

        // Only build() and the result filter are used; everything else is configured on the wrapped builder.
        class CoverArtPolicyDescriptionBuilder<C extends CoverArtCompliance, B extends PolicyDescription.Builder<C, B>>
                extends PolicyDescription.Builder<C, CoverArtPolicyDescriptionBuilder<C, B>> {
            /**
             * The builder that holds the inputs, assessors, automation and strings; build() calls
             * its build() and wraps the outcome.
             */
            private final B wrappedBuilder;
            /**
             * Starts as the always-true default, so a description whose factory never calls
             * withCoverArtResultFilter keeps every lookup result.
             */
            private Predicate<CoverArtResult> coverArtResultFilter = CoverArtPolicyDescription.DEFAULT_COVER_ART_ALBUM_LOOKUP_FILTER;

            public CoverArtPolicyDescriptionBuilder(B wrappedBuilder) {
                super(wrappedBuilder);
                this.wrappedBuilder = wrappedBuilder;
            }

            @Override
            public CoverArtPolicyDescriptionBuilder<C, B> allowAutomation(ListInput.Impl<Automation> autoInput,
                                                                          java.util.function.Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator) {
                // Automation has to be configured on the wrapped builder before wrapping; this
                // override rejects the call outright rather than accepting a setting that build()
                // never reads.
                throw new UnsupportedOperationException("Not expected to be called - only build() should be called on this builder");
            }

            @Override
            public CoverArtPolicyDescription<C> build() {
                // The wrapped builder is built only at this point, so every setting on it must
                // already be in place; the current filter is captured by value into the new
                // description.
                return new CoverArtPolicyDescriptionImpl<>(wrappedBuilder.build(), coverArtResultFilter);
            }

            /**
             * Replaces any earlier filter, so the last call wins; the argument is stored as given,
             * with no null check.
             */
            public CoverArtPolicyDescriptionBuilder<C, B> withCoverArtResultFilter(Predicate<CoverArtResult> filter) {
                coverArtResultFilter = filter;
                return this;
            }
        }

        /**
         * Delegates all PolicyDescription behaviour to the wrapped description and only overrides
         * the lookup filter with the one fixed at build time.
         */
        class CoverArtPolicyDescriptionImpl<C extends CoverArtCompliance>
                extends PolicyDescription.PolicyDescriptionWrapper<PolicyDescription<C>, C>
                implements CoverArtPolicyDescription<C> {
            /**
             * Fixed at construction; coverArtAlbumLookupFilter returns it unchanged on every call.
             */
            private final Predicate<CoverArtResult> filter;

            public CoverArtPolicyDescriptionImpl(PolicyDescription<C> build,
                                                 Predicate<CoverArtResult> coverArtResultFilter) {
                super(build);
                filter = coverArtResultFilter;
            }

            @Override
            public Predicate<CoverArtResult> coverArtAlbumLookupFilter() {
                return filter;
            }
        }

        /**
         * Interface field, so implicitly public, static and final; shared by the builder default
         * and the default method below.
         */
        Predicate<CoverArtResult> DEFAULT_COVER_ART_ALBUM_LOOKUP_FILTER = Predicates.alwaysTrue();

        /**
         * Implementations that are not built through CoverArtPolicyDescriptionBuilder fall back to
         * accepting every lookup result.
         */
        default Predicate<CoverArtResult> coverArtAlbumLookupFilter() {
            return DEFAULT_COVER_ART_ALBUM_LOOKUP_FILTER;
        }
    }

    /**
     * Factory for the policy that controls how many artworks are embedded in each file.
     */
    public static class EmbeddedArtCount {
        /**
         * The description has one hidden boolean input; its config updater writes "EXACTLY_ONE"
         * for true and "AT_LEAST_ONE" for false under the art-count key. Automation uses the
         * MANUAL/AUTOMATIC map with the mode taken from the configuration, and all() as the
         * response chooser.
         */
        public static CoverArtPolicyDescription<ArtworkEmbeddedArtCountCompliance> artCount(boolean artCountSingle,
                                                                                            MusicPolicyConfiguration configuration) {
            return CoverArtPolicyDescription.builder(PolicyDescription
                    .builder(CoverArtPolicy.ART_COUNT_CONFIGURATION_KEY, CoverArtPolicy.CATEGORY)
                    .addInput(PolicyInput.BooleanInput.builder(CoverArtPolicy.ART_COUNT_CONFIGURATION_KEY.getValue(),
                                    PolicyDescriptionMsgs.artCountDesc())
                            .currentValueEmptyIfFalse(true)
                            .withValueDescriber(v -> PolicyDescriptionMsgs.artCountDesc())
                            .withConfigUpdater(PolicyInput.ConfigUpdaters.updateSingleValue(CoverArtPolicy
                                    .ART_COUNT_CONFIGURATION_KEY.getValue(), (v) -> v ? "EXACTLY_ONE" : "AT_LEAST_ONE"))
                            .isHidden(true)
                            .build())
                    .executeWithAssessors((iArtCount) -> {
                        // Example: current value true gives one
                        // EnforceOneEmbeddedArtCountStorageStrategy, with the backup flag read
                        // from the configuration; false or no value gives an empty list, so the
                        // policy then has no assessors and assesses nothing.
                        List<? extends CoverArtStorageStrategy<ArtworkEmbeddedArtCountCompliance>> artCountSs = iArtCount.currentValue()
                                .map((single) -> single ? ImmutableList.of(new EnforceOneEmbeddedArtCountStorageStrategy(new CoverArtPolicyConfigurationParser(configuration).shouldCreateBackups())) : ImmutableList.<CoverArtStorageStrategy<ArtworkEmbeddedArtCountCompliance>>of())
                                .orElse(ImmutableList.of());
                        // Each storage strategy becomes one assessor through forConstraints, so
                        // the list has at most one element.
                        return artCountSs.stream()
                                .map(ss -> forConstraints(ss))
                                .collect(Collectors.toList());
                    }, all())
                    .allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()), configuration)
                    .withComplianceStrings(
                            resourceBundleComplianceStrings(CoverArtPolicy.ART_COUNT_CONFIGURATION_KEY,
                                    (a) -> {
                                        // The compliance string gets a single argument: the file
                                        // names of the non-compliant storage nodes joined with ",
                                        // ", for example "01.mp3, 02.mp3"; with none it is the
                                        // empty string.
                                        return new String[]{
                                                io.vavr.collection.List.ofAll(a.getNonCompliant())
                                                        .map(StorageNodeFunctions.GET_FILENAME)
                                                        .mkString(", ")
                                        };
                                    }))
            ).build();
        }

        /**
         * Flattens the non-compliant nodes of every child assessment in the order given; an empty
         * collection gives an empty result, and duplicates across children are kept.
         */
        public static Collection<StorageNode> nonCompliantForChildAssessments(Collection<ArtworkEmbeddedArtCountCompliance> ass) {
            return io.vavr.collection.List.ofAll(ass)
                    .flatMap(ArtworkEmbeddedArtCountCompliance::getNonCompliant)
                    .asJava();
        }
    }

    /**
     * The configuration parser picks one of two functions: when image-format constraints are
     * configured, a transcoding installer wrapper built from the allowed formats and target
     * format; otherwise the identity function, which leaves the installer unchanged.
     */
    private static Function<StorageStrategyInstaller, StorageStrategyInstaller> getEmbededArtCoverSaveStorageStrategyInstallerFunction(MusicPolicyConfiguration configuration) {
        return withCoverArtImageFormatConstraints(configuration,
                (allowed, target) -> TranscodingStorageStrategyInstaller.createFunction(allowed, target),
                Functions::identity);
    }

    /**
     * Holds the backups switch as a policy description.
     */
    static class Backups {
        /**
         * Only a hidden boolean input is added, with no assessors or automation, so the
         * description carries and displays the backup flag but produces no compliance assessments
         * of its own.
         */
        public static CoverArtPolicyDescription<CoverArtCompliance> takeBackups() {
            return CoverArtPolicyDescription.builder(PolicyDescription
                    .builder(CoverArtPolicy.CREATE_BACKUPS_CONFIGURATION_KEY, CoverArtPolicy.CATEGORY)
                    .addInput(PolicyInput.BooleanInput.builder(CoverArtPolicy.CREATE_BACKUPS_CONFIGURATION_KEY.getValue(),
                                    PolicyDescriptionMsgs.takeBackupsDesc())
                            .currentValueEmptyIfFalse(true)
                            .withValueDescriber(v -> PolicyDescriptionMsgs.takeBackupsDesc())
                            .isHidden(true)
                            .build())
            ).build();
        }
    }

    /**
     * Factories and helpers for the missing-art policy, which checks that art exists in the
     * configured files and/or embedded in the audio files. They also turn the configuration into
     * the storage strategies that the other policies reuse.
     */
    public static class Missing {
        /**
         * Configuration property holding the automation mode for this policy; automation() reads
         * it and writes it back.
         */
        public static final String AUTO_KEY = CoverArtPolicy.MISSING_DESCRIPTOR.getValue() + ".auto";
        /**
         * The three embed choices; their values "ADD", "REMOVE" and "IGNORE" are the exact strings
         * matched in getEmbeddedStorageStrategies and produced by getConfiguredStorageStrategies.
         */
        private static final PolicyInput.InputValue<String> IV_EMBED_ADD = PolicyInput.InputValue.withValueAndDescription("ADD", "Embed art where possible");
        private static final PolicyInput.InputValue<String> IV_EMBED_REMOVE = PolicyInput.InputValue.withValueAndDescription("REMOVE", "Remove all embedded art");
        private static final PolicyInput.InputValue<String> IV_EMBED_IGNORE = PolicyInput.InputValue.withValueAndDescription("IGNORE", "Ignore embedded art");

        /**
         * Extends the cover-art description with access to the storage strategies implied by its
         * current input values, so callers can reuse the same locations the assessor checks.
         */
        public interface MissingPolicyDescription extends CoverArtPolicyDescription<ArtworkExistenceCompliance> {
            /**
             * Returns the strategies for the description's current inputs; implementations may
             * ignore the argument.
             */
            Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategies(MusicPolicyConfiguration conf);

            /**
             * Variant with both a filename input and an embed input; ssCreator must be the same
             * function the assessor was built with, so that getStorageStrategies and assessment
             * agree.
             */
            public static MissingPolicyDescription fromPd(PolicyDescriptionTupled<ArtworkExistenceCompliance, Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>> pd,
                                                          Function<Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ssCreator) {
                return new FileAndEmbeddedMissingPolicyDescriptionImpl(pd, ssCreator);
            }

            /**
             * Embed-only variant; the description must have the embed list as its first input,
             * because the strategies are derived from it by position.
             */
            public static MissingPolicyDescription fromPd(PolicyDescription1<ArtworkExistenceCompliance, ListInput.Impl<String>> pd) {
                return new EmbeddedMissingPolicyDescriptionImpl(pd);
            }

            /**
             * Wraps a two-input description and turns its current inputs into strategies through
             * the stored creator.
             */
            static class FileAndEmbeddedMissingPolicyDescriptionImpl extends PolicyDescription.PolicyDescriptionWrapper<PolicyDescriptionTupled<ArtworkExistenceCompliance, Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>>, ArtworkExistenceCompliance> implements MissingPolicyDescription {
                /**
                 * Applied to the current (filenames, embed) inputs on every getStorageStrategies
                 * call, so changing the inputs changes the strategies returned.
                 */
                private final Function<Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ssCreator;

                public FileAndEmbeddedMissingPolicyDescriptionImpl(PolicyDescriptionTupled<ArtworkExistenceCompliance, Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>> pd,
                                                                   Function<Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ssCreator) {
                    super(pd);
                    this.ssCreator = ssCreator;
                }

                @Override
                public Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategies(MusicPolicyConfiguration config) {
                    // The strategies come from the wrapped description's current input values fed
                    // to ssCreator; any configuration used is whatever ssCreator captured, not the
                    // argument.
                    return getWrapped().withInputs((t2) -> ssCreator.apply(t2));
                }

                /**
                 * Delegates directly to the wrapped description's assessor creation.
                 */
                public List<? extends RemediatingComplianceAssessorExecutor<ArtworkExistenceCompliance>> createAssessorsAndRemediators() {
                    return getWrapped().createAssessors();
                }
            }

            /**
             * Wraps a single-input description whose only input is the embed list.
             */
            static class EmbeddedMissingPolicyDescriptionImpl extends PolicyDescription.PolicyDescriptionWrapper<PolicyDescription1<ArtworkExistenceCompliance, ListInput.Impl<String>>, ArtworkExistenceCompliance> implements MissingPolicyDescription {
                public EmbeddedMissingPolicyDescriptionImpl(PolicyDescription1<ArtworkExistenceCompliance, ListInput.Impl<String>> pd) {
                    super(pd);
                }

                @Override
                public Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategies(MusicPolicyConfiguration config) {
                    // Pairs an empty filename input with the first (and only) input, cast to the
                    // embed list, so only embedded-art strategies can result. The cast fails if
                    // the first input is of another type.
                    return Missing.getStorageStrategies(filenameInput(ImmutableList.of()), (ListInput.Impl<String>) getInputs().iterator().next(), config);
                }

                public List<? extends RemediatingComplianceAssessorExecutor<ArtworkExistenceCompliance>> createAssessorsAndRemediators() {
                    return getWrapped().createAssessors();
                }
            }
        }

        /**
         * Uses the file-path-aware private getStorageStrategies, so names starting with "/" become
         * absolute paths and the rest become prefixed files next to the music.
         */
        public static MissingPolicyDescription missingFileAndEmbed(List<String> currentFilenames, String embed,
                                                                   MusicPolicyConfiguration config) {
            Function<Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ssCreator = (t2) -> getStorageStrategies(t2._1, t2._2, config);
            return missingFileAndEmbed(currentFilenames, embed, config, ssCreator);
        }

        /**
         * Builds the two-input missing-art description; ssCreator is used both when assessors are
         * created and by the returned wrapper's getStorageStrategies.
         */
        public static MissingPolicyDescription missingFileAndEmbed(List<String> currentFilenames, String embed,
                                                                   MusicPolicyConfiguration config,
                                                                   Function<Tuple2<MultiStringInput.Impl, ListInput.Impl<String>>, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ssCreator) {
            // Automation is applied to the inputs-and-assessors builder before the compliance
            // strings are added and the description is built.
            final MissingPolicyDescription missingPolicyDescription = MissingPolicyDescription.fromPd(
                    automation(config,
                            builder()
                                    .<MultiStringInput.Impl, ListInput.Impl<String>>inputs(filenameInput(currentFilenames), embedListInput(embed))
                                    .executeWithAssessors((t2) -> {
                                        // The file and embedded strategies are merged into one
                                        // AlbumStorageStrategy, so forMissingArt produces a single
                                        // assessment over all configured locations rather than one
                                        // per location.
                                        Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> storageStrategies = ssCreator.apply(t2);
                                        CoverArtStorageStrategy<ArtworkExistenceCompliance> ss = new AlbumStorageStrategy(
                                                Iterables.toArray(storageStrategies, CoverArtStorageStrategy.class));
                                        // Exactly one assessor is returned, whatever the number of
                                        // strategies; with no strategies, the album strategy wraps
                                        // an empty array.
                                        ComplianceAssessor<ArtworkExistenceCompliance> assessor = CoverArtComplianceAssessors.forMissingArt(ss);
                                        return ImmutableList.of(assessor);
                                    }, missingArtResponseChooser())
                    )
                            .withComplianceStrings(
                                    CommonComplianceStrings.resourceBundleComplianceStrings(CoverArtPolicy.MISSING_DESCRIPTOR,
                                            new DefaultKeyLookup()
                                                    .withSpecificKey((aec) -> {
                                                        // Picks the message key from the assessment id and
                                                        // the kinds of location that are non-compliant.
                                                        ComplianceAssessmentIdentification id = aec.getId();
                                                        // A set of at most two Booleans: TRUE if any
                                                        // non-compliant location is embedded, FALSE if any
                                                        // is a file; an empty set means no non-compliant
                                                        // locations.
                                                        Set<Boolean> distinctLocationsAreEmbedded =
                                                                io.vavr.collection.List.ofAll(aec.getNonCompliantLocations())
                                                                        .map(ImageLocation::isEmbedded)
                                                                        .toJavaSet();
                                                        // Cases are tried in order, and the four possible
                                                        // sets are all covered. Example: one embedded and
                                                        // one file location give {TRUE, FALSE} and
                                                        // "noncompliant" for any id; only embedded locations
                                                        // with id EMBEDDED_SHOULDNT_BE give
                                                        // "noncompliant-removeembedded", while other ids
                                                        // give "noncompliant-embedded".
                                                        return API.Match(
                                                                Tuple(id,
                                                                        distinctLocationsAreEmbedded))
                                                                .of(
                                                                        Case($(Tuple(id, ImmutableSet.of(Boolean.TRUE, Boolean.FALSE))), "noncompliant"),
                                                                        Case($(Tuple(ArtworkIncorrectlyEmbeddedCompliance.EMBEDDED_SHOULDNT_BE, ImmutableSet.of(Boolean.TRUE))), "noncompliant-removeembedded"),
                                                                        Case($(Tuple(id, ImmutableSet.of(Boolean.TRUE))), "noncompliant-embedded"),
                                                                        Case($(Tuple(id, ImmutableSet.of(Boolean.FALSE))), "noncompliant-file"),
                                                                        Case($(Tuple(id, ImmutableSet.of())), "compliant")
                                                                );
                                                    }),
                                            a -> {
                                                // The single string argument lists the identifier of
                                                // every image in every non-compliant location,
                                                // joined with ", ".
                                                return new String[]{
                                                        io.vavr.collection.List.ofAll(a.getNonCompliantLocations())
                                                                .flatMap(ImageLocation::getImages)
                                                                .map(ImageInfo::getLocation)
                                                                .map(cal -> cal.getIdentifier().toString())
                                                                .mkString(", ")
                                                };
                                            }))
                            .build(),
                    ssCreator
            );
            // The returned wrapper holds the same ssCreator as the assessor, so
            // getStorageStrategies mirrors what is assessed.
            return missingPolicyDescription;
        }

        /**
         * The filenames input starts with the given names and describes its value by passing them
         * to the message as an array.
         */
        protected static MultiStringInput.Impl filenameInput(List<String> currentFilenames) {
            return MultiStringInput.builder("filenames")
                    .currentValue(currentFilenames)
                    .withLabel(PolicyDescriptionMsgs.missingArtFileLabel())
                    .withHelpText(PolicyDescriptionMsgs.missingArtFileHelp())
                    .withValueDescriber((v) -> PolicyDescriptionMsgs.missingArtFileDesc(Iterables.toArray(v, String.class)))
                    .withPlaceholder(PolicyDescriptionMsgs.missingArtFilePlaceholder())
                    .showAllOptions(false)
                    .build();
        }

        /**
         * Embed-only description with the same automation and response chooser as
         * missingFileAndEmbed; no compliance strings are set here.
         */
        public static MissingPolicyDescription missingEmbed(String embed, MusicPolicyConfiguration config) {
            return MissingPolicyDescription.fromPd(
                    automation(config,
                            builder().addInput(embedListInput(embed))
                                    .executeWithAssessors((iEmbed) -> {
                                        // Only embedded strategies are used: "IGNORE" or no value
                                        // gives an empty set, so the album strategy then has
                                        // nothing to check.
                                        Collection<? extends CoverArtStorageStrategy<ArtworkExistenceCompliance>> storageStrategies = getEmbeddedStorageStrategies(iEmbed, config);
                                        CoverArtStorageStrategy<ArtworkExistenceCompliance> ss = new AlbumStorageStrategy(
                                                Iterables.toArray(storageStrategies, CoverArtStorageStrategy.class));
                                        ComplianceAssessor<ArtworkExistenceCompliance> assessor = CoverArtComplianceAssessors.forMissingArt(ss);
                                        return ImmutableList.of(assessor);
                                    }, missingArtResponseChooser())
                    )
                            .build()
            );
        }

        /**
         * Adds the MANUAL/AUTOMATIC remediation map, the current mode and a config updater bound
         * to AUTO_KEY; the cast back to B is unchecked.
         */
        private static <B extends PolicyDescription.Builder<ArtworkExistenceCompliance, B>> B automation(MusicPolicyConfiguration config,
                                                                                                         B inputsAndAssessors) {
            // Example: no AUTO_KEY property gives AUTOMATIC, and "MANUAL" gives MANUAL. Any text
            // that is not an exact Automation constant name makes valueOf throw
            // IllegalArgumentException.
            return (B) inputsAndAssessors.allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()),
                    Optional.ofNullable(config.getProperty(AUTO_KEY))
                            .map(Automation::valueOf)
                            .orElse(Automation.AUTOMATIC),
                    defaultStringConfigUpdater(AUTO_KEY)
            );
        }

        /**
         * Converts the raw configuration into inputs, builds a full missing-art description from
         * them, and asks it for its strategies, so configured strategies and missing-art
         * assessment share one code path.
         */
        public static Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getConfiguredStorageStrategies(MusicPolicyConfiguration config) {
            final CoverArtPolicyConfigurationParser parser = new CoverArtPolicyConfigurationParser(config);
            // The parser chooses one of the two filename functions, both of which keep the name
            // unchanged, or falls back to an empty list; the result is copied so later changes do
            // not affect it.
            List<String> filenames = ImmutableList.copyOf(
                    parser.withFileSaveStrategy(filename -> filename, filename -> filename, Suppliers.ofInstance(ImmutableList.of()))
            );
            // Maps the parser's embedded strategy choice onto the three embed input values.
            String embed = parser.withEmbeddedStrategy(() -> "ADD", () -> "REMOVE", () -> "IGNORE");
            final MissingPolicyDescription missingFileAndEmbed = Missing.missingFileAndEmbed(filenames, embed, config);
            return missingFileAndEmbed.getStorageStrategies(config);
        }

        /**
         * Reads the backup flag once and shares it across every file strategy; each file strategy
         * gets its own installer wrapper from the parser.
         */
        private static Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategies(MultiStringInput.Impl iFile,
                                                                                                            ListInput.Impl<String> iEmbed,
                                                                                                            MusicPolicyConfiguration configuration) {
            final CoverArtPolicyConfigurationParser parser = new CoverArtPolicyConfigurationParser(configuration);
            final boolean shouldCreateBackups = parser.shouldCreateBackups();
            // Example: "/art/cover.jpg" becomes an absolute-path strategy, while "cover" becomes a
            // prefixed colocated strategy; only a leading "/" is checked.
            Function<String, ExtantFileSaveStrategy> fileSaveStrategyCreator = (filename) -> {
                if (filename.startsWith("/")) {
                    return new MusicLibraryAbsoluteFileSaveStrategy(Paths.get(filename), shouldCreateBackups,
                            parser.createStorageStrategyInstallerWrapper());
                }
                return new PrefixedColocatedFileSaveStrategy(filename, shouldCreateBackups, parser.createStorageStrategyInstallerWrapper());
            };
            return getStorageStrategies(iFile, iEmbed, configuration, fileSaveStrategyCreator);
        }

        /**
         * Orders the result as file strategies in filename order, followed by the embedded
         * strategy if any. The strategy creator is supplied by the caller so that tests or other
         * callers can change how file names become strategies.
         */
        public static Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategies(MultiStringInput.Impl iFile,
                                                                                                           ListInput.Impl<String> iEmbed,
                                                                                                           MusicPolicyConfiguration configuration,
                                                                                                           Function<String, ExtantFileSaveStrategy> fileSaveStrategyCreator) {
            // Collections2.transform returns a lazy view, so the creator runs when the view is
            // copied into the builder below; no filenames gives an empty list.
            Collection<ExtantFileSaveStrategy> fileSS = iFile.currentValue()
                    .map((filenames) -> Collections2.transform(filenames, filename -> fileSaveStrategyCreator.apply(filename)))
                    .orElseGet(() -> ImmutableList.of());
            // At most one embedded strategy, decided by the embed input.
            Set<? extends CoverArtStorageStrategy<ArtworkExistenceCompliance>> embeddedStrategies = getEmbeddedStorageStrategies(iEmbed, configuration);
            Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> storageStrategies = ImmutableList.<CoverArtStorageStrategy<ArtworkExistenceCompliance>>builder()
                    .addAll(fileSS)
                    .addAll(embeddedStrategies)
                    .build();
            return storageStrategies;
        }

        /**
         * Turns the embed input into zero or one strategies, creating a new parser from the
         * configuration for the backup flag.
         */
        private static Set<? extends CoverArtStorageStrategy<ArtworkExistenceCompliance>> getEmbeddedStorageStrategies(ListInput.Impl<String> iEmbed,
                                                                                                                      MusicPolicyConfiguration configuration) {
            final CoverArtPolicyConfigurationParser parser = new CoverArtPolicyConfigurationParser(configuration);
            final boolean shouldCreateBackups = parser.shouldCreateBackups();
            // The value is matched with exact, case-sensitive equals; an absent value gives an
            // empty set.
            Set<? extends CoverArtStorageStrategy<ArtworkExistenceCompliance>> embeddedStrategies = iEmbed.currentValue()
                    .map((embedVal) -> {
                        // "ADD" embeds art using the configured art-count strategy and the
                        // installer function, which may add transcoding to the allowed formats.
                        if (embedVal.equals("ADD")) {
                            final Function<StorageStrategyInstaller, StorageStrategyInstaller> installer = getEmbededArtCoverSaveStorageStrategyInstallerFunction(configuration);
                            return ImmutableSet.<CoverArtStorageStrategy<ArtworkExistenceCompliance>>of(new EmbedArtCoverSaveStrategy(
                                    createArtCountStrategy(configuration, shouldCreateBackups),
                                    shouldCreateBackups,
                                    installer
                            ));
                        } else if (embedVal.equals("REMOVE")) {
                            // "REMOVE" yields a strategy that takes embedded art out, honouring
                            // the backup flag.
                            return ImmutableSet.<CoverArtStorageStrategy<ArtworkExistenceCompliance>>of(new RemoveEmbeddedArtCoverSaveStrategy(shouldCreateBackups));
                        } else {
                            // "IGNORE" and any other value leave embedded art alone by
                            // contributing no strategy.
                            return ImmutableSet.<CoverArtStorageStrategy<ArtworkExistenceCompliance>>of();
                        }
                    })
                    .orElse(ImmutableSet.of());
            return embeddedStrategies;
        }

        /**
         * Every missing-art description shares the same descriptor and category.
         */
        private static NoInputBuilder<ArtworkExistenceCompliance> builder() {
            return PolicyDescription
                    .builder(CoverArtPolicy.MISSING_DESCRIPTOR, CoverArtPolicy.CATEGORY);
        }

        /**
         * Keeps only responses with probability 0.75 or more, then limits them to one. Example:
         * probabilities 0.9, 0.6, 0.8 in that order leave 0.9 and 0.8, and the first, 0.9, is
         * chosen.
         */
        private static RemediatingResponseChooser<ArtworkExistenceCompliance> missingArtResponseChooser() {
            return filter((r) -> r.getProbability() >= 0.75d)
                    .andThen((r) -> r.limit(1L))::apply;
        }

        /**
         * Deleting the input sets it to "IGNORE" rather than removing it, so embedded art is then
         * neither added nor removed.
         */
        static PolicyInput.ListInput.Impl<String> embedListInput(String embeddedValue) {
            return PolicyInput.ListInput.builder("embed")
                    .values(ImmutableList.of(IV_EMBED_ADD, IV_EMBED_REMOVE, IV_EMBED_IGNORE))
                    .currentValue(embeddedValue)
                    .withLabel(PolicyDescriptionMsgs.missingArtEmbedLabel())
                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue("IGNORE"))
                    .withHelpText(PolicyDescriptionMsgs.missingArtEmbedHelp())
                    .withValueDescriber(PolicyInput.ValueDescribers.valueDescriber(ImmutableMap.of(
                            "ADD", PolicyDescriptionMsgs.missingArtEmbedAdd(),
                            "REMOVE", PolicyDescriptionMsgs.missingArtEmbedRemove(),
                            "IGNORE", PolicyDescriptionMsgs.missingArtEmbedIgnore()
                    )))
                    .build();
        }

        /**
         * Collects the art locations of every configured strategy, or of the defaults when none
         * are configured, without logging any activity. The InterruptedException thrown inside the
         * stream is tunnelled out with unchecked and turned back into a checked exception by
         * catchSneakyThrow.
         */
        protected static List<ImageLocation> imageLocationsForAlbum(MusicPolicyConfiguration configuration,
                                                                    Platform platform,
                                                                    Album album) throws InterruptedException {
            // The cast is needed because the flatMap lambda's parameter type is inferred loosely
            // through unchecked.
            List<ImageLocation> imageLocs = Throwables.catchSneakyThrow(() -> PolicyDescriptions.getStorageStrategiesOrDefault(configuration)
                    .stream()
                    .flatMap(unchecked(cass -> CoverArtStorageStrategy.findArtLocations(album, platform, NullActivityLog.INSTANCE, (CoverArtStorageStrategy<ArtworkExistenceCompliance>) cass).stream()))
                    .collect(Collectors.toList()), InterruptedException.class);
            return imageLocs;
        }

        /**
         * Uses only the configured strategies, with no fallback to defaults and without limiting
         * the search to existing art; the caller handles the empty case.
         */
        protected static Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> installersToImageLocations(MusicPolicyConfiguration configuration, ActivityLog activityLog, Platform platform, Album album) throws InterruptedException {
            final Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> storageStrategies = getConfiguredStorageStrategies(configuration);
            return PolicyDescriptions.getSsiToImageLocations(activityLog, platform, album, storageStrategies, false);
        }
    }

    /**
     * Factories for the policy limiting the stored size of artwork in bytes.
     */
    public static class DataSize {
        private static final org.apache.log4j.Logger LOG = Logger.getLogger(DataSize.class);
        /**
         * 1024 * 1024 = 1048576 bytes, listed as "1 MB" among the choices and used when no size is
         * given.
         */
        static final long DEFAULT_MAXIMUM = 1024 * 1024;
        /**
         * Choices in bytes, for example 320L * 1024 = 327680 for "320 KB"; the long literal keeps
         * the products in long arithmetic.
         */
        static final ImmutableList<InputValue<Long>> DATA_SIZES = ImmutableList.of(
                InputValue.withValueAndDescription(64L * 1024, "64 KB"),
                InputValue.withValueAndDescription(128L * 1024, "128 KB"),
                InputValue.withValueAndDescription(256L * 1024, "256 KB"),
                InputValue.withValueAndDescription(320L * 1024, "320 KB"),
                InputValue.withValueAndDescription(512L * 1024, "512 KB"),
                InputValue.withValueAndDescription(DEFAULT_MAXIMUM, "1 MB")
        );

        /**
         * Delegates with the 1 MB default.
         */
        public static CoverArtPolicyDescription<ArtworkDataSizeCompliance> maxDataSize(MusicPolicyConfiguration configuration) {
            return maxDataSize(DEFAULT_MAXIMUM, configuration);
        }

        public static CoverArtPolicyDescription<ArtworkDataSizeCompliance> maxDataSize(long bytes, MusicPolicyConfiguration configuration) {
            return maxDataSize(bytes, configuration, () -> getStorageStrategiesOrDefault(configuration));
        }

        /**
         * The storage strategy supplier is passed in so callers can choose which locations are
         * measured; it is only called when assessors are created.
         */
        public static CoverArtPolicyDescription<ArtworkDataSizeCompliance> maxDataSize(long bytes, MusicPolicyConfiguration configuration,
                                                                                       Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss) {
            // A single long list input; deleting it sets Long.MAX_VALUE, which no real size
            // exceeds, so the limit is lifted.
            final BuilderTupled<Compliance, Tuple1<PolicyInput.ListInput.Impl<Long>>> addInputTupled = PolicyDescription
                    .builder(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY, CoverArtPolicy.CATEGORY)
                    .<PolicyInput.ListInput.Impl<Long>>inputs(
                            PolicyInput.ListInput.builder(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY.getValue(),
                                    PolicyInput.Input.fromStringLong())
                                    .values(DATA_SIZES)
                                    .currentValue(bytes)
                                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue(Long.MAX_VALUE))
                                    .withHelpText(PolicyDescriptionMsgs.maxDataSizeHelp())
                                    .build()
                    );
            // The lookup filter is added after the base description is fully configured, because
            // the outer builder only accepts the filter.
            return CoverArtPolicyDescription.builder(
                    addInputTupled
                            .executeWithAssessors((iMaxBytes) -> {
                                // No current value gives no assessors; otherwise a maximum-size
                                // constraint assessor is created and run over the supplied
                                // strategies.
                                List<? extends ComplianceAssessor<ArtworkDataSizeCompliance>> constraintAssessors =
                                        PolicyDescriptions.<Long, ArtworkDataSizeCompliance>constraintAssessors(ss,
                                                iMaxBytes._1,
                                                (size) -> new CoverArtMaximumDataSizeConstraint(size),
                                                (pd, ass) -> {
                                                    // Combines the child assessments into one album-wide
                                                    // result: the state from the inclusive fold, the
                                                    // first distinct child id, all child responses
                                                    // behind one aggregated holder, and the size from
                                                    // the first child that has one.
                                                    ArtworkDataSizeCompliance.Builder builder =
                                                            ArtworkDataSizeCompliance.builder()
                                                                    .is(SerializableFunctions.complianceStateForChildAssessmentsInclusive(ass))
                                                                    .isAlbumWideAssessment()
                                                                    .id(SerializableFunctions.capIdForChildAssessments(ass))
                                                                    .policyDescription(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY)
                                                                    .responses(PolicyDescriptions.SerializableFunctions.aggregatedResponseForChildAssessments(ass))
                                                                    .hasSizeInBytes(sizeBytesForChildAssessments(ass));
                                                    ArtworkDataSizeCompliance build = builder.build();
                                                    return build;
                                                },
                                                CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY
                                        );
                                return constraintAssessors;
                            }, all())
                            .allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()), configuration)
                            .withPolicyDescriptionStringsFromInputs((iMaxBytes) -> {
                                // Example: 1048576 is shown as "1 MB" by
                                // FileUtils.byteCountToDisplaySize, which rounds down to whole
                                // units; no value gives "[unknown]".
                                final String currentSize = iMaxBytes._1.currentValue()
                                        .map(FileUtils::byteCountToDisplaySize)
                                        .orElse("[unknown]");
                                return new String[]{currentSize};
                            })
                            .withComplianceStringsFromInputs(DataSize.dataSizeComplianceStrings())
            )
                    .withCoverArtResultFilter((car) -> {
                        // Compares against the bytes argument given to the factory, not the
                        // input's current value. Example: with 262144, a 300000-byte lookup result
                        // is dropped.
                        try {
                            long resultBytes = car.getImageInfo().getLocation().getSizeInBytes();
                            return resultBytes <= bytes;
                        } catch (IOException e) {
                            // A result whose size cannot be read is logged and excluded rather
                            // than failing the whole lookup.
                            LOG.warn("Unable to get image size of " + car.getImageInfo().getLocation(), e);
                            return false;
                        }
                    })
                    .build();
        }

        /**
         * Returns the first present size among the children, or null when none has one.
         */
        private static Long sizeBytesForChildAssessments(Collection<ArtworkDataSizeCompliance> nonComp) {
            return io.vavr.collection.List.ofAll(nonComp)
                    .map(ArtworkDataSizeCompliance::getSizeBytes)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .headOption()
                    .toJavaOptional()
                    .orElse(null);
        }

        /**
         * Produces two arguments in whole kilobytes by integer division: the artwork size, for
         * example 150000 bytes gives "146", or a fallback message; and the limit. A missing limit
         * throws IllegalStateException.
         */
        private static Function3<Locale, ArtworkDataSizeCompliance, Tuple1<ListInput.Impl<Long>>, ComplianceStrings> dataSizeComplianceStrings() {
            return (l, arc, iSize) -> resourceBundleComplianceStrings(CoverArtPolicy.MAX_DATA_SIZE_BYTES_CONFIGURATION_KEY,
                    (a) -> {
                        return new String[]{
                                arc.getSizeBytes()
                                        .map((bytes) -> bytes / 1024)
                                        .map(Object::toString)
                                        .orElse("Couldn't assess artwork size"),
                                iSize._1.currentValue()
                                        .map((bytes) -> bytes / 1024)
                                        .orElseThrow(() -> new IllegalStateException("No value"))
                                        .toString()
                        };
                    }).apply(l, arc);
        }
    }

    /**
     * Factories for minimum and maximum artwork resolution policies, both built on
     * approximate-dimension constraint assessors.
     */
    public static class Resolution {
        /**
         * The string "min-size" is also the input key used by minSizeList, and "max-size" is the
         * key used by maxSizeList.
         */
        public static final PolicyDescriptor MIN_SIZE = PolicyDescriptor.valueOf("min-size");
        public static final PolicyDescriptor MAX_SIZE = PolicyDescriptor.valueOf("max-size");
        public static final Set<PolicyDescriptor> DESCRIPTORS = ImmutableSet.of(MIN_SIZE, MAX_SIZE);

        /**
         * Chooses remediation from a boolean: true executes responses, while false or no value
         * means no remediation; the size input is not consulted.
         */
        static Function2<PolicyInput.ListInput.Impl<Dimension2D>, PolicyInput.BooleanInput.Impl, ComplianceRemediationStrategy> remediator =
                (iSize, autoInput) -> autoInput.currentValue()
                        .map((auto) -> auto ? executeResponses() : noRemediation())
                        .orElse(noRemediation());

        /**
         * Same choice keyed on an Automation input: only AUTOMATIC executes responses, and no
         * value means no remediation.
         */
        static Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorAutoInput =
                (autoInput) -> autoInput.currentValue()
                        .map((auto) -> auto == Automation.AUTOMATIC ? executeResponses() : noRemediation())
                        .orElse(noRemediation());

        /**
         * The selectable sizes; the medium and very-large entries reuse the default minimum and
         * maximum constraints.
         */
        static final ImmutableList<PolicyInput.InputValue<Dimension2D>> resolutionSizes = ImmutableList.of(
                InputValue.withValueAndDescription(new CoverArtDimension(150, 150), "Small (150x150)"),
                InputValue.withValueAndDescription(DEFAULT_MIN_RESOLUTION_CONSTRAINTS, "Medium (300x300)"),
                InputValue.withValueAndDescription(new CoverArtDimension(500, 500), "Large (500x500)"),
                InputValue.withValueAndDescription(DEFAULT_MAX_RESOLUTION_CONSTRAINTS, "Very large (900x900)")
        );

        /**
         * Adapts a fixed cap function into the per-album form, ignoring album, activity log and
         * platform.
         */
        static Function<ListInput.Impl<Dimension2D>, List<? extends ComplianceAssessor<ArtworkResolutionCompliance>>> createAssessors(PolicyDescriptor pdDescriptor,
                                                                                                                                      Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss,
                                                                                                                                      Function<Dimension2D, CoverArtConstraintsAssessor<ArtworkResolutionCompliance, ? extends CoverArtConstraints>> constraintsCreator,
                                                                                                                                      java.util.function.Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance> overallCapCreator) {
            return createAssessors(pdDescriptor, ss, constraintsCreator, (Function3<Album, ActivityLog, Platform, java.util.function.Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance>>) (album, activityLog, platform) -> {
                return overallCapCreator;
            });
        }

        /**
         * Returns a function from the size input to at most one assessor. For each album
         * assessment, its storage strategy builds a constraints strategy over the supplied
         * locations and folds the child results through a size visitor.
         */
        static Function<ListInput.Impl<Dimension2D>, List<? extends ComplianceAssessor<ArtworkResolutionCompliance>>> createAssessors(PolicyDescriptor pDescriptor,
                                                                                                                                      Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss,
                                                                                                                                      Function<Dimension2D, CoverArtConstraintsAssessor<ArtworkResolutionCompliance, ? extends CoverArtConstraints>> constraintsCreator,
                                                                                                                                      Function3<Album, ActivityLog, Platform, java.util.function.Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance>> overallCapCreator) {
            // No current size gives an empty assessor list; the anonymous strategy exists only to
            // be assessed.
            return (sizeInput) -> PolicyDescriptions.<Dimension2D, ArtworkResolutionCompliance>constraintAssessors(sizeInput, constraintsCreator, (caca) -> new CoverArtStorageStrategy<ArtworkResolutionCompliance>() {
                @Override
                public ArtworkResolutionCompliance assess(Album album, ActivityLog albumActivity, Platform platform) throws InterruptedException {
                    // ss.get() is called on every assessment, so the strategies reflect the
                    // configuration at that time, and the copy into a set drops duplicates by
                    // equals.
                    ArtworkResolutionCompliance createStorageStrategy = new CoverArtConstraintsStorageStrategy<ArtworkResolutionCompliance>(caca, ImmutableSet.copyOf(ss.get()), (pd, assessment) -> {
                        // The cap function is created per album so that it can use that album's
                        // platform and activity log, as minSize needs to look up image locations.
                        final ArtworkSizeAssessmentVisitor sizeVisitor = AssessmentVisitors.sizeVisitor(pd, overallCapCreator.apply(album, albumActivity, platform));
                        assessment.forEach((ass) -> ass.accept(sizeVisitor));
                        return sizeVisitor.createCompliance();
                    }, pDescriptor).assess(album, albumActivity, platform);
                    return createStorageStrategy;

                }

                @Override
                public StorageStrategyInstaller getInstaller(Platform platform) throws InterruptedException {
                    // Callers must not ask this strategy for an installer; it only assesses.
                    throw new UnsupportedOperationException("installer not supported here");
                }

                @Override
                public String toString() {
                    // The text includes the descriptor and the current size to tell min and max
                    // assessors apart.
                    return MoreObjects.toStringHelper(this).addValue(pDescriptor).add("size", sizeInput.currentValue()).toString();
                }
            });
        }

        /**
         * Uses the configured or default strategies and the standard way of reading dimensions.
         */
        public static CoverArtPolicyDescription<ArtworkResolutionCompliance> minSize(Dimension2D min, MusicPolicyConfiguration configuration) {
            return minSize(min, () -> getStorageStrategiesOrDefault(configuration), configuration, com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.OPEN_DIMENSIONS);
        }

        /**
         * Builds the minimum-size description with the size as the minimum, a no-op maximum and
         * the fixed argument 10. Automation follows the upgradeTooSmallAutomatically configuration
         * value, which the updater writes back as "true" or "false"; first() picks the response.
         */
        public static CoverArtPolicyDescription<ArtworkResolutionCompliance> minSize(Dimension2D min,
                                                                                      Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss,
                                                                                      MusicPolicyConfiguration configuration,
                                                                                      CheckedFunction1<Artwork, Either<Throwable, CoverArtDimension>> getDimensions) {
            return CoverArtPolicyDescription.builder(PolicyDescription
                            .builder(MIN_SIZE, CoverArtPolicy.CATEGORY)
                            .addInput(minSizeList(min))
                            .executeWithAssessors(createAssessors(MIN_SIZE, ss, (size) ->
                                    new ApproximateDimensionsCoverArtConstraintsAssessor(size, NOOP_MAX_RESOLUTION_CONSTRAINTS, 10, getDimensions),
                                    (Function3<Album, ActivityLog, Platform, java.util.function.Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance>>)
                                            (album, activityLog, platform) ->

                                                    unchecked((CheckedFunction1<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance>) (assmnts) -> {
                                                        // Computed when the cap is built for an album: each
                                                        // strategy's installer is paired with all of its art
                                                        // locations, not only existing ones, so the
                                                        // responses know where upgraded art would go.
                                                        Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiForImgLocs =
                                                                PolicyDescriptions.getSsiToImageLocations(activityLog, platform, album, ss.get(), false);
                                                        // Responses are lazy holders, named with the
                                                        // UserResponseCoverArtAssist simple name, that later
                                                        // look up larger art from the cache and the lookup
                                                        // service for the collected locations.
                                                        return resolutionComplianceBuilder(assmnts)
                                                                .policyDescription(MIN_SIZE)
                                                                .responses(CoverArtCompliance.SerializableFunctions.lazyResponseHolders(UserResponseCoverArtAssist.class.getSimpleName(),
                                                                        SerializableFunctions.tooSmallResponseFunc(ssiForImgLocs)))
                                                                .build();
                                                    })
                            ), first())
                            .allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()),
                                    getUpgradeTooSmallArtworkAutomatically(configuration) ? Automation.AUTOMATIC : Automation.MANUAL,
                                    updateSingleValue("upgradeTooSmallAutomatically", (automation) -> automation.equals(Automation.AUTOMATIC) ? Boolean.TRUE.toString() : Boolean.FALSE.toString())
                            )
                            .compose(complianceStrings(MIN_SIZE)))
                    .build();
        }

        /**
         * Adds compliance strings that pick a specific message key for unreadable images and pass
         * the current and target dimensions as arguments.
         */
        private static java.util.function.Function<PolicyDescription.Builder1<ArtworkResolutionCompliance, ListInput.Impl<Dimension2D>>,
                PolicyDescription.Builder1<ArtworkResolutionCompliance, ListInput.Impl<Dimension2D>>> complianceStrings(PolicyDescriptor policyDescriptor) {
            // The key is decided from the compliance passed to this function:
            // COULDNT_READ_IMAGE_ABOVE_MAX_SIZE and COULDNT_READ each get their own key, and
            // anything else gets "noncompliant".
            return (pd) -> pd.withComplianceStringsFromInputs((localeArg, complianceArg, iSizeArg) -> {
                final Locale locale = localeArg;
                final ArtworkResolutionCompliance arc = complianceArg;
                final ListInput.Impl<Dimension2D> iSize = iSizeArg;
                return resourceBundleComplianceStrings(policyDescriptor,
                        new DefaultKeyLookup()
                                .withSpecificKey(
                                        (arc2) -> arc.getId().equals(ArtworkResolutionCompliance.COULDNT_READ_IMAGE_ABOVE_MAX_SIZE) ? "noncompliant-couldntreadimageabovemaxsize" :
                                                arc.getId().equals(ArtworkResolutionCompliance.COULDNT_READ) ? "noncompliant-couldntread" :
                                                        "noncompliant"),
                        parametersForComplianceStrings(arc, iSize)
                ).apply(locale, arc);
            });
        }

        /**
         * Builds an album-wide NONCOMPLIANT result with the first distinct child id; callers add
         * the descriptor and responses.
         */
        private static ArtworkResolutionCompliance.Builder resolutionComplianceBuilder(Collection<ArtworkResolutionCompliance> nonComp) {
            ArtworkResolutionCompliance.Builder builder = ArtworkResolutionCompliance.builder()
                    .isAlbumWideAssessment()
                    .id(SerializableFunctions.capIdForChildAssessments(nonComp))
                    .is(ComplianceState.NONCOMPLIANT);
            // Uses the dimensions of the first child that has any; if none do, the result records
            // no dimensions.
            final Option<Dimension2D> optFirst = io.vavr.collection.List.ofAll(currentDimsForChildAssessments(nonComp))
                    .headOption();
            return optFirst.isDefined() ? builder.currentDimensionsAre(optFirst.get()) : builder.noDimensions();
        }

        /**
         * Uses the configured or default strategies and the standard way of reading dimensions.
         */
        public static CoverArtPolicyDescription<ArtworkResolutionCompliance> maxSize(Dimension2D max, MusicPolicyConfiguration configuration) {
            return maxSize(max, () -> getStorageStrategiesOrDefault(configuration), configuration, com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.OPEN_DIMENSIONS);
        }

        /**
         * Mirror of minSize with the size as the maximum and a no-op minimum. Automation follows
         * shrinkTooLargeAutomatically, and the responses are the children's own, aggregated into
         * one holder.
         */
        public static CoverArtPolicyDescription<ArtworkResolutionCompliance> maxSize(Dimension2D max,
                                                                                      Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss,
                                                                                      MusicPolicyConfiguration configuration,
                                                                                      CheckedFunction1<Artwork, Either<Throwable, CoverArtDimension>> getDimensions) {
            return CoverArtPolicyDescription.builder(PolicyDescription
                            .builder(MAX_SIZE, CoverArtPolicy.CATEGORY)
                            .addInput(maxSizeList(max))
                            .executeWithAssessors(createAssessors(MAX_SIZE, ss, (size) ->
                                            new ApproximateDimensionsCoverArtConstraintsAssessor(NOOP_MIN_RESOLUTION_CONSTRAINTS, size, 10, getDimensions),
                                    (java.util.function.Function<Collection<ArtworkResolutionCompliance>, ArtworkResolutionCompliance>) (nonComp) -> {
                                        // The cap does not depend on the album, so the
                                        // fixed-function overload of createAssessors is used.
                                        return resolutionComplianceBuilder(nonComp)
                                                .policyDescription(MAX_SIZE)
                                                .responses(SerializableFunctions.aggregatedResponseForChildAssessments(nonComp))
                                                .build();
                                    }
                            ), first())
                            .allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()),
                                    getShrinkTooLargeArtworkAutomatically(configuration) ? Automation.AUTOMATIC : Automation.MANUAL,
                                    updateSingleValue("shrinkTooLargeAutomatically", (automation) -> automation.equals(Automation.AUTOMATIC) ? Boolean.TRUE.toString() : Boolean.FALSE.toString())
                            )
                            .compose(complianceStrings(MAX_SIZE)))
                    .build();
        }

        /**
         * Returns the argument function: current dimensions as text, or a fallback message, then
         * the target size. A missing target throws IllegalStateException when the strings are
         * built.
         */
        private static java.util.function.Function<ArtworkResolutionCompliance, String[]> parametersForComplianceStrings(final ArtworkResolutionCompliance arc, final ListInput.Impl<Dimension2D> iSize) {
            java.util.function.Function<ArtworkResolutionCompliance, String[]> parametersForComplianceStrings = (a) -> {
                return new String[]{
                        arc.getCurrentDimensions()
                                .map(Object::toString)
                                .orElse("Couldn't assess artwork size"),
                        iSize.currentValue()
                                .orElseThrow(() -> new IllegalStateException("No value"))
                                .toString()
                };
            };
            return parametersForComplianceStrings;
        }

        /**
         * Keeps only children that report dimensions, in their original order.
         */
        private static List<Dimension2D> currentDimsForChildAssessments(Collection<ArtworkResolutionCompliance> nonComp) {
            return io.vavr.collection.List.ofAll(nonComp)
                    .map(ArtworkResolutionCompliance::getCurrentDimensions)
                    .flatMap(Option::ofOptional)
                    .asJava();
        }

        /**
         * Saved to approxMaxWidth and approxMaxHeight; deleting sets Integer.MAX_VALUE in both
         * directions, so nothing is too large.
         */
        private static PolicyInput.ListInput.Impl<Dimension2D> maxSizeList(Dimension2D max) {
            return newListBuilder(PolicyDescriptor.valueOf("max-size").getValue(), max)
                    .withConfigUpdater(updater("approxMaxWidth", "approxMaxHeight"))
                    .withHelpText(PolicyDescriptionMsgs.maxSizeHelp())
                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue(new CoverArtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE)))
                    .build();
        }

        /**
         * Saved to approxMinWidth and approxMinHeight; deleting sets 0x0, so nothing is too small.
         */
        private static PolicyInput.ListInput.Impl<Dimension2D> minSizeList(Dimension2D min) {
            return newListBuilder(Resolution.MIN_SIZE.getValue(), min)
                    .withConfigUpdater(updater("approxMinWidth", "approxMinHeight"))
                    .withHelpText(PolicyDescriptionMsgs.minSizeHelp())
                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue(new CoverArtDimension(0, 0)))
                    .build();
        }

        /**
         * Shared list setup for both sizes: parser, choices, starting value and description.
         */
        private static PolicyInput.ListInput.Builder<Dimension2D> newListBuilder(String key, Dimension2D dim) {
            return PolicyInput.ListInput.builder(key, (s) -> {
                        // Example: "500 x 400" splits into "500" and "400" after trimming. Parts
                        // beyond the second are ignored.
                        Iterator<String> iterator = Splitter.on("x").trimResults().split(s).iterator();
                        // Fewer than two parts throws NoSuchElementException, and non-numeric
                        // parts throw NumberFormatException.
                        return new CoverArtDimension(Integer.parseInt(iterator.next()), Integer.parseInt(iterator.next()));
                    })
                    .values(resolutionSizes)
                    .currentValue(dim)
                    .withValueDescriber((v) -> PolicyDescriptionMsgs.dimensions(v));
        }

        /**
         * Writes width and height as whole numbers; for example 299.6 is formatted as "300" by
         * "%.0f". No value leaves the configuration unchanged.
         */
        final static PolicyInput.Input.ConfigUpdater<Dimension2D> updater(String widthKey, String heightKey) {
            return (optDims) -> (mpc) -> {
                return optDims.map((v) ->
                                mpc.updateProperty(widthKey, String.format("%.0f", v.getWidth()))
                                        .updateProperty(heightKey, String.format("%.0f", v.getHeight()))
                        )
                        .orElse(mpc);
            };
        }
    }

    /**
     * Functions that end up inside compliance objects, so those that return lambdas cast them to
     * Serializable.
     */
    static class SerializableFunctions implements Serializable {
        /**
         * The intersection cast makes the lambda serializable so that it can be stored in a
         * compliance and run later.
         */
        private static Function<CoverArtPolicyContext, Iterable<Response>> tooSmallResponseFunc(Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs) {
            // When run, the responses are built from the cache and lookup for the context's album
            // with threshold 0.75 under MIN_SIZE, and are collected eagerly into a list.
            return (Function<CoverArtPolicyContext, Iterable<Response>> & Serializable) (policyContext) -> {
                CoverArtPolicyContext ctx = (CoverArtPolicyContext) policyContext;
                return StreamSupport.stream(CoverArtUtils.createResponsesFromCacheAndLookupAsIterable(ssiToImgLocs,
                                ctx.getAlbum(),
                                ctx.getLookup(),
                                0.75d,
                                Resolution.MIN_SIZE
                        ).spliterator(), false)
                        .collect(Collectors.toList());
            };
        }

        /**
         * Example: child ids A, B, A give A; an empty collection gives null.
         */
        public static <C extends CoverArtCompliance> ComplianceAssessmentIdentification capIdForChildAssessments(Collection<C> ass) {
            return io.vavr.collection.List.ofAll(ass)
                    .map(Compliance::getId)
                    .distinct()
                    .headOption()
                    .toJavaOptional()
                    .orElse(null);
        }

        // UNKNOWN wins over everything, NONCOMPLIANT wins over COMPLIANT.
        public static <C extends CoverArtCompliance> ComplianceState complianceStateForChildAssessmentsInclusive(Collection<C> ass) {
            // Starts from COMPLIANT, so an empty collection is COMPLIANT. Example: COMPLIANT,
            // NONCOMPLIANT, COMPLIANT folds to NONCOMPLIANT, and a later UNKNOWN would turn that
            // into UNKNOWN.
            return io.vavr.collection.List.ofAll(ass)
                    .foldLeft(ComplianceState.COMPLIANT, (state, c) -> {
                        if (ComplianceState.UNKNOWN == state) {
                            return state;
                        } else if (ComplianceState.NONCOMPLIANT == state) {
                            if (ComplianceState.UNKNOWN == c.getState()) {
                                return c.getState();
                            }
                            return ComplianceState.NONCOMPLIANT;
                        } else {
                            return c.getState();
                        }
                    });
        }

        // Once any child is COMPLIANT the result stays COMPLIANT.
        public static <C extends CoverArtCompliance> ComplianceState complianceStateForChildAssessmentsExclusive(Collection<C> ass) {
            // Starts from UNKNOWN, so an empty collection is UNKNOWN; without a COMPLIANT child
            // the result is the last child's state. Example: NONCOMPLIANT, UNKNOWN gives UNKNOWN.
            return io.vavr.collection.List.ofAll(ass)
                    .foldLeft(ComplianceState.UNKNOWN, (state, c) -> {
                        if (ComplianceState.COMPLIANT == state) {
                            return state;
                        }
                        return c.getState();
                    });
        }

        /**
         * Serializable function that concatenates each child's responses in child order.
         */
        public static <C extends CoverArtCompliance> java.util.function.Function<ResponseBroker, Iterable<ResponseHolder>> responsesForChildAssessments(Collection<C> nonComp) {
            return (java.util.function.Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) (rb) -> {
                return responsesForChildAssessments(rb, nonComp);
            };
        }

        /**
         * Puts all child responses behind one aggregated facade. Example: children with 2, 0 and 1
         * responses give one holder over 3; no responses give an empty list, not an empty facade.
         */
        public static <C extends CoverArtCompliance> java.util.function.Function<ResponseBroker, Iterable<ResponseHolder>> aggregatedResponseForChildAssessments(Collection<C> nonComp) {
            return (java.util.function.Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) (rb) -> {
                final io.vavr.collection.List<ResponseHolder> responsesForChildAssessments = responsesForChildAssessments(rb, nonComp);
                return responsesForChildAssessments.isEmpty() ? ImmutableList.of() :
                        ImmutableList.of(ResponseHolders.aggregatedFacade(responsesForChildAssessments));
            };
        }

        /**
         * Asks each child for its responses from the same broker and flattens them in order.
         */
        private static <C extends CoverArtCompliance> io.vavr.collection.List<ResponseHolder> responsesForChildAssessments(ResponseBroker rb, Collection<C> ass) {
            return io.vavr.collection.List.ofAll(ass)
                    .flatMap((c) -> c.getResponses(rb));
        }
    }

    /**
     * The supplier is called once, when the assessor list is created; its strategies are copied
     * into a set, so duplicates by equals are dropped.
     */
    private static <T, C extends CoverArtCompliance & CoverArtCompliance.WithImageLocations<C>> List<? extends ComplianceAssessor<C>>
    constraintAssessors(Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> storageStrategies,
                        Input<T, ?> currentValue,
                        Function<T, CoverArtConstraintsAssessor<C, ? extends CoverArtConstraints>> assessorForValue,
                        BiFunction<PolicyDescriptor, Collection<C>, C> capCreator,
                        PolicyDescriptor pdDescriptor) {
        return constraintAssessors(currentValue, assessorForValue,
                (caca) -> new CoverArtConstraintsStorageStrategy<>(caca, ImmutableSet.copyOf(storageStrategies.get()), capCreator, pdDescriptor));
    }

    /**
     * No current value gives an empty list; otherwise the list holds one assessor. Either way it
     * is a new mutable ArrayList.
     */
    private static <T, C extends CoverArtCompliance & CoverArtCompliance.WithImageLocations<C>> List<? extends ComplianceAssessor<C>>
    constraintAssessors(Input<T, ?> currentValue,
                        Function<T, CoverArtConstraintsAssessor<C, ? extends CoverArtConstraints>> assessorForValue,
                        java.util.function.Function<CoverArtConstraintsAssessor<C, ?>, CoverArtStorageStrategy<C>> constraintsSsCreator) {
        // The steps are: input value, then a constraints assessor for that value, then a storage
        // strategy running it, then a compliance assessor.
        final Optional<ComplianceAssessor<C>> complianceAssessor = currentValue.currentValue()
                .map(assessorForValue)
                .map(caca -> constraintsSsCreator.<C>apply(caca))
                .map((ss) -> forConstraints(ss));
        return complianceAssessor
                .map((assessor) -> Arrays.asList(assessor))
                .map(ArrayList::new)
                .orElseGet(ArrayList::new);
    }

    /**
     * Factories for the policy that restricts image formats and names a format to convert others
     * into.
     */
    public static class Formats {
        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("img-formats");

        /**
         * Each choice uses the enum constant name both as its value and as its description.
         */
        static final List<InputValue<ImageFormat>> FORMATS = ImmutableList.of(ImageFormat.JPG, ImageFormat.PNG, ImageFormat.BMP, ImageFormat.GIF).stream()
                .map((f) -> InputValue.withValueAndDescription(f, f.name()))
                .collect(Collectors.toList());

        /**
         * Uses the configured or default strategies.
         */
        public static CoverArtPolicyDescription<ArtworkImageFormatCompliance> allowed(Set<ImageFormat> allowed, ImageFormat target, boolean enabled, MusicPolicyConfiguration configuration) {
            return allowed(allowed, target, enabled, () -> getStorageStrategiesOrDefault(configuration), configuration);
        }

        /**
         * Adds three inputs: the allowed formats, the conversion target and a hidden enabled flag.
         * Deleting the allowed formats resets them to all four formats.
         */
        public static CoverArtPolicyDescription<ArtworkImageFormatCompliance> allowed(Set<ImageFormat> allowed, ImageFormat target, boolean enabled,
                                                                                       Supplier<Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>>> ss,
                                                                                       MusicPolicyConfiguration configuration) {
            // Automation uses the MANUAL/AUTOMATIC map with the mode taken from the configuration,
            // and all() applies every chosen response.
            return CoverArtPolicyDescription.builder(PolicyDescription.builder(Formats.DESCRIPTOR, CoverArtPolicy.CATEGORY)
                    .addInput(PolicyInput.MultiChoiceInput.builder("allowableImageFormats",
                                    fromStringImageFormatList())
                            .values(Formats.FORMATS)
                            .withLabel(PolicyDescriptionMsgs.imgFormatPermittedLabel())
                            .withValueDescriber((ivSet) -> joinWithLast(ivSet.stream().map(Enum::name), ", ", " or "))
                            .currentValue(ImmutableList.copyOf(allowed))
                            .withHelpText(PolicyDescriptionMsgs.imgFormatPermittedHelp())
                            .withDeleteOp(PolicyInput.DeleteOps.updateToValue(Formats.FORMATS.stream()
                                    .map(PolicyInput.InputValue::getValue)
                                    .collect(Collectors.toList())))
                            .build())
                    .addInput(PolicyInput.ListInput.builder("transcodeTo", fromStringImageFormat())
                            .withLabel(PolicyDescriptionMsgs.imgFormatConvertToLabel())
                            .withValueDescriber(PolicyInput.ValueDescribers.defaultValueDescriber())
                            .values(Formats.FORMATS)
                            .currentValue(target)
                            .build())
                    .addInput(PolicyInput.BooleanInput.builder("allowableImageFormatsEnabled", "")
                            .currentValue(enabled)
                            .isHidden(true)
                            .build()
                    )
                    .executeWithAssessors((iAllowed, iTranscode, iEnabled) -> {
                        // The constraints are rebuilt from the allowed input's current list, while
                        // the conversion target comes from the factory argument; the exclusive
                        // fold combines results per image location.
                        List<? extends ComplianceAssessor<ArtworkImageFormatCompliance>> constraintAssessors =
                                PolicyDescriptions.<List<ImageFormat>, ArtworkImageFormatCompliance>constraintAssessors(ss, iAllowed,
                                        (currentAllowed) -> new ImageFormatCoverArtConstraintsAssessor(new AllowableFormatsCoverArtImageFormatConstraints(ImmutableSet.copyOf(currentAllowed)), target),
                                        exclusiveComplianceWithinImageLocations(target), DESCRIPTOR);
                        return constraintAssessors;
                    }, all())
                    .allowAutomation(ImmutableMap.of(Automation.MANUAL, noRemediation(), Automation.AUTOMATIC, executeResponses()), configuration)
                    .withStringsFromInputs(PolicyDescriptionMsgs.IMG_FORMAT_STRINGS)
                    .withComplianceStringsFromInputs((localeArg, afcArg, iAllowedArg, iTranscodeArg, iEnabledArg) -> {
                        // The arguments are copied into explicitly typed locals for use in the
                        // string function below.
                        final Locale locale = localeArg;
                        final ArtworkImageFormatCompliance afc = afcArg;
                        final MultiChoiceInput.Impl<ImageFormat> iAllowed = iAllowedArg;
                        // Arguments are the current format name, or a fallback message, and the
                        // allowed input's own description of its value.
                        return resourceBundleComplianceStrings(Formats.DESCRIPTOR,
                                (a) -> {
                                    return new String[]{
                                            afc.getCurrentFormat()
                                                    .map(Enum::name)
                                                    .orElse("Couldn't calculate image format"),
                                            iAllowed.describeValue()
                                                    .get()
                                    };
                                })
                                .apply(locale, afc);
                    })
            )
                    .build();
        }

        // Combines the assessments per image location first, then across all locations.
        protected static BiFunction<PolicyDescriptor, Collection<ArtworkImageFormatCompliance>, ArtworkImageFormatCompliance>
        exclusiveComplianceWithinImageLocations(ImageFormat targetFormat) {
            // Each compliance is grouped under every image location it mentions, so one covering
            // two locations counts in both groups. Each group folds exclusively, then the groups
            // fold inclusively. Example: location X with NONCOMPLIANT then COMPLIANT is COMPLIANT,
            // and location Y with only NONCOMPLIANT is NONCOMPLIANT, so the overall result is
            // NONCOMPLIANT and lists only Y.
            return (pd, ass) -> {
                // ArrayListMultimap keeps duplicates and insertion order within each location.
                final ListMultimap<ImageLocation, ArtworkImageFormatCompliance> multimap = ArrayListMultimap.create();
                for (ArtworkImageFormatCompliance comp : ass) {
                    comp.getImageLocations().forEach((il) -> multimap.put(il, comp));
                }
                // A vavr HashMap does not keep insertion order, so the order of the flattened
                // list, and with it the first id and first format chosen below, follows hash
                // order.
                final HashMap<ImageLocation, Collection<ArtworkImageFormatCompliance>> vmap = HashMap.ofAll(multimap.asMap());
                // One compliance per location, carrying that location, the group's first id,
                // aggregated responses and the format found by imageFormatForChildAssessments.
                final List<ArtworkImageFormatCompliance> assessmentsFlattenedByImageLocation = vmap.map((loc, ass1) -> {
                    // Copied because the asMap value collections are views of the multimap, and
                    // the folds and serializable response function need a fixed collection.
                    final ImmutableList<ArtworkImageFormatCompliance> serialisableAssessments = ImmutableList.copyOf(ass1);
                    return Tuple(loc, ArtworkImageFormatCompliance.builder()
                            .is(SerializableFunctions.complianceStateForChildAssessmentsExclusive(serialisableAssessments))
                            .in(loc)
                            .id(SerializableFunctions.capIdForChildAssessments(serialisableAssessments))
                            .policyDescription(Formats.DESCRIPTOR)
                            .responses(SerializableFunctions.aggregatedResponseForChildAssessments(serialisableAssessments))
                            .foundCurrentFormat((ImageFormat) imageFormatForChildAssessments(serialisableAssessments).orElse(null))
                            .build());
                }).values().asJava();
                // Inclusive fold across locations: UNKNOWN dominates, then NONCOMPLIANT, and with
                // no locations the result is COMPLIANT.
                final ComplianceState complianceStateForChildAssessmentsInclusive = SerializableFunctions.complianceStateForChildAssessmentsInclusive(assessmentsFlattenedByImageLocation);
                // When compliant, every location is reported; otherwise only the non-compliant
                // locations, so remediation targets just those.
                ArtworkImageFormatCompliance.Builder builder = ArtworkImageFormatCompliance.builder()
                        .is(complianceStateForChildAssessmentsInclusive)
                        .in(ComplianceState.COMPLIANT == complianceStateForChildAssessmentsInclusive ?
                                io.vavr.collection.List.ofAll(assessmentsFlattenedByImageLocation).flatMap(CoverArtCompliance.WithImageLocations::getImageLocations).asJava() :
                                io.vavr.collection.List.ofAll(assessmentsFlattenedByImageLocation).filter(IS_NON_COMPLIANT).flatMap(CoverArtCompliance.WithImageLocations::getImageLocations).asJava())
                        .id(SerializableFunctions.capIdForChildAssessments(assessmentsFlattenedByImageLocation))
                        .policyDescription(Formats.DESCRIPTOR)
                        .responses(SerializableFunctions.aggregatedResponseForChildAssessments(assessmentsFlattenedByImageLocation))
                        .foundCurrentFormat((ImageFormat) imageFormatForChildAssessments(assessmentsFlattenedByImageLocation).orElse(null));
                return builder.build();
            };
        }

        /**
         * Sorts by state with the ascending compliance comparator, keeps non-compliant entries and
         * returns the first present format; with none it is empty.
         */
        private static Optional<ImageFormat> imageFormatForChildAssessments(Collection<ArtworkImageFormatCompliance> nonComp) {
            return io.vavr.collection.List.ofAll(nonComp)
                    .sortBy(complianceAscendingComparator(), ComplianceAssessment::getState)
                    .filter(IS_NON_COMPLIANT)
                    .map(ArtworkImageFormatCompliance::getCurrentFormat)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .headOption()
                    .toJavaOptional();
        }

        /**
         * Exact, case-sensitive enum name, so "jpg" throws IllegalArgumentException.
         */
        private static java.util.function.Function<String, ImageFormat> fromStringImageFormat() {
            return ImageFormat::valueOf;
        }

        /**
         * Example: "JPG,,PNG" gives JPG and PNG, with empty parts skipped; parts are not trimmed,
         * so " PNG" fails to parse.
         */
        private static java.util.function.Function<String, List<ImageFormat>> fromStringImageFormatList() {
            return (s) -> Splitter.on(",").omitEmptyStrings().splitToList(s)
                    .stream().map(fromStringImageFormat())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Two input-free descriptions whose single assessor returns a fixed compliance object carrying
     * a serializable function. That function finds the album's installers and image locations when
     * it is run.
     */
    public static class ChangeArt implements Serializable {
        public static final PolicyDescriptor COVER_ART_ALTERNATIVES_POLICY_DESCRIPTOR = PolicyDescriptor.valueOf("cover-art-alternatives");
        public static final PolicyDescriptor CHANGE_ART_POLICY_DESCRIPTOR = PolicyDescriptor.valueOf("change-art");

        /**
         * The assessor ignores its arguments and wraps a new ChangeAlbumCoverArtCompliance with
         * free; the none() chooser selects no responses.
         */
        public static CoverArtPolicyDescription<ChangeAlbumCoverArtCompliance> changeArt() {
            return CoverArtPolicyDescription.builder(PolicyDescription
                    .builder(CHANGE_ART_POLICY_DESCRIPTOR, CoverArtPolicy.CATEGORY)
                    .executeWithAssessors(
                            () -> ImmutableList.of(
                                    (ComplianceAssessor) (ctx, activityLog, platform) -> free(
                                            new ChangeAlbumCoverArtCompliance(generateSsiToImageLocs)
                                    )
                            ),
                            none()
                    )).build();
        }

        // Falls back to the default storage strategies when the configured ones find nothing.
        private static final Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> generateSsiToImageLocs =
                (Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> & Serializable) input -> {
                    // The tuple holds, in order, the album, activity log, platform and
                    // configuration.
                    Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple = input;
                    try {
                        // Configured strategies are searched over all their locations; only when
                        // that gives an empty collection are the defaults searched, limited to
                        // existing art.
                        return Optional.of(Missing.installersToImageLocations(tuple._4(), tuple._2(), tuple._3(), tuple._1()))
                                .filter((c) -> !c.isEmpty())
                                .orElseGet(() -> {
                                    try {
                                        // The inner lambda cannot throw checked exceptions, so
                                        // interruption is rethrown wrapped in RuntimeException, as
                                        // in the outer catch.
                                        return PolicyDescriptions.getSsiToImageLocations(tuple._2(), tuple._3(), tuple._1(), getDefaultStorageInstallers(tuple._4()), true);
                                    } catch (InterruptedException e1) {
                                        throw new RuntimeException(e1);
                                    }
                                });
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                };

        /**
         * Like changeArt, but the compliance also receives the album from the assessment context.
         */
        public static CoverArtPolicyDescription<CoverArtAlternativesPart> alternatives(MusicPolicyConfiguration configuration) {
            return CoverArtPolicyDescription.builder(PolicyDescription
                    .builder(COVER_ART_ALTERNATIVES_POLICY_DESCRIPTOR, CoverArtPolicy.CATEGORY)
                    .executeWithAssessors(
                            () -> ImmutableList.of(
                                    (ComplianceAssessor) (ctx, activityLog, platform) -> free(
                                            new CoverArtAlternativesPart(ctx.album, generateSsiToImageLocs)
                                    )
                            ),
                            none()
                    )).build();
        }
    }

    /**
     * Example: no filenames and embed "IGNORE" give an empty configured list, so the three
     * defaults are used instead.
     */
    private static Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getStorageStrategiesOrDefault(MusicPolicyConfiguration conf) {
        return Optional.of(Missing.getConfiguredStorageStrategies(conf))
                .filter((c) -> !c.isEmpty())
                .orElseGet(() ->
                        getDefaultStorageInstallers(conf)
                );
    }

    /**
     * Builds the fallback set, always in the order cover, folder, embedded, with one backup flag
     * and one installer wrapper shared by both file strategies.
     */
    private static Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> getDefaultStorageInstallers(MusicPolicyConfiguration conf) {
        final CoverArtPolicyConfigurationParser coverArtPolicyConfigParser = new CoverArtPolicyConfigurationParser(conf);
        final Function<StorageStrategyInstaller, StorageStrategyInstaller> storageStrategyInstaller = coverArtPolicyConfigParser.createStorageStrategyInstallerWrapper();
        final boolean shouldCreateBackups = coverArtPolicyConfigParser.shouldCreateBackups();
        // A colocated file strategy with the prefix "cover"; the next one uses "folder".
        PrefixedColocatedFileSaveStrategy coverPrefixedCollocatedFileSaveStrategy =
                new PrefixedColocatedFileSaveStrategy("cover", shouldCreateBackups, storageStrategyInstaller);
        PrefixedColocatedFileSaveStrategy folderPrefixedCollocatedFileSaveStrategy =
                new PrefixedColocatedFileSaveStrategy("folder", shouldCreateBackups, storageStrategyInstaller);
        // The embedded strategy uses the art-count strategy from the configuration and the same
        // installer function as the configured "ADD" case.
        EmbedArtCoverSaveStrategy embedArtCoverSaveStrategy = new EmbedArtCoverSaveStrategy(createArtCountStrategy(conf, shouldCreateBackups),
                shouldCreateBackups, getEmbededArtCoverSaveStorageStrategyInstallerFunction(conf));
        return ImmutableList.of(coverPrefixedCollocatedFileSaveStrategy, folderPrefixedCollocatedFileSaveStrategy, embedArtCoverSaveStrategy);
    }

    /**
     * Returns one (installer, locations) pair per strategy, in strategy order; the flag chooses
     * between existing art locations only and all locations.
     */
    private static Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> getSsiToImageLocations(ActivityLog activityLog, Platform platform, Album album, Collection<CoverArtStorageStrategy<ArtworkExistenceCompliance>> storageStrategies, boolean isEveryExtantArtFiltered) throws InterruptedException {
        // Wrapped in a BiFunction, so InterruptedException from the lookups is rethrown inside
        // RuntimeException, while getInstaller below still throws it directly.
        BiFunction<Boolean, CoverArtStorageStrategy<ArtworkExistenceCompliance>, List<ImageLocation>> findArtOrExtantArtLocations =
                (filterExtantLocations, storageStrategy) -> {
                    try {
                        if (Boolean.TRUE.equals(filterExtantLocations)) {
                            return CoverArtStorageStrategy.findExtantArtLocations(album, platform, activityLog, storageStrategy);
                        } else {
                            return CoverArtStorageStrategy.findArtLocations(album, platform, activityLog, storageStrategy);
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                };
        // Built as an immutable list, so callers cannot change the pairs; strategies that find
        // nothing still get an entry, with an empty collection.
        ImmutableList.Builder<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImageLocations = ImmutableList.builder();
        for (CoverArtStorageStrategy<ArtworkExistenceCompliance> ss : storageStrategies) {
            ssiToImageLocations.add(Tuple(ss.getInstaller(platform), findArtOrExtantArtLocations.apply(isEveryExtantArtFiltered, ss)));
        }
        Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> build = ssiToImageLocations.build();
        return build;
    }
}
