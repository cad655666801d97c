/*
 * Builds the tag-sync policy descriptions shown for editing, and the text commands that check or
 * rewrite tags, with one nested class per policy family. Each family reads flat string properties
 * from a MusicPolicyConfiguration. Several route that read through a helper that takes an
 * unconfigured supplier and a configured callback, so one parse serves both parse, which adds
 * active or inactive descriptions to a MusicPolicyDescriptions builder, and populateCommands,
 * which puts commands into a multimap keyed by Tag. Sync.constructPipelineTagSource calls the six
 * populateCommands methods in a fixed order and turns the collected commands into per-tag
 * transformers of a PipelineTagSource. The sync and missing-tag assessors judge each selected tag
 * against that tag source, and many inputs save back through config updaters that write keys of
 * the form tag.<name>.<setting>.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.PolicyCommands;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.music.info.tagsource.impl.ImmutableTagSourceTrack;
import com.talvolor.bliss.music.info.tagsource.impl.LookupServiceTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.GenericTagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.IndividualTagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.TagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.TrackTagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTrack;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTracks;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.ComplianceAssessor;
import com.talvolor.bliss.music.policy.ComplianceRemediationStrategy;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions.Builder;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyDescription.UntypedBuilder;
import com.talvolor.bliss.music.policy.PolicyDescriptionStrings;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.bliss.music.policy.PolicyInput.Input;
import com.talvolor.bliss.music.policy.RemediatingResponseChooser;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseInformation;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser.TextualPolicyCommandComplianceAssessor;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.AllowableGenresCommand;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreNode;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreTree;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreUtils;
import com.talvolor.bliss.music.policy.tagsync.consolidateartist.ConsolidateArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.model.TagCompliance;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.sync.CorrectnessEvaluators;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncAssessmentInput;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncToLinkedReleasesPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.trackartist.TrackArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.AlbumSizeDependentLeftPadZeroesTrackNumberCommand;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.ExpectedLengthTrackNumberCommand;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.talvolor.google.collections.Multimaps;
import com.talvolor.util.Internationalisation;
import com.talvolor.util.Option;
import com.talvolor.util.Optionals;
import com.talvolor.util.StringUtils;
import com.talvolor.util.Tuple;
import com.talvolor.util.Tuples;
import com.talvolor.util.function.MoreFunctions;
import com.talvolor.util.stream.Streams;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;

import static com.talvolor.bliss.music.policy.PolicyDescription.Automation.AUTOMATIC;
import static com.talvolor.bliss.music.policy.PolicyDescription.Automation.MANUAL;
import static com.talvolor.bliss.music.policy.PolicyDescriptionStrings.defaultMessageBundleName;
import static com.talvolor.bliss.music.policy.PolicyInput.ConfigUpdaters.booleanConfigUpdaterOrRemover;
import static com.talvolor.bliss.music.policy.PolicyInput.ValueDescribers.booleanValueDescriber;
import static com.talvolor.bliss.music.policy.PolicyInput.ValueDescribers.valueDescriber;
import static com.talvolor.util.Internationalisation.getBundle;
import static com.talvolor.util.Internationalisation.getDefaultLocaleParameterisedString;
import static com.talvolor.util.Internationalisation.getDefaultLocaleString;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.instanceOf;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Holds only static members. Its nested classes share tagPrefix to build per-tag property keys and
 * parseToDescription to start from a fresh descriptions builder.
 */
public class PolicyDescriptions {

    /**
     * Used to warn about regex rules that cannot be loaded and about unexpected values under the
     * track-artist and standard-artist keys. In each case the code carries on as if the policy
     * were unconfigured.
     */
    private static final Logger LOG = Logger.getLogger(PolicyDescriptions.class);

    /**
     * Builds a multi-choice input over tags, parsed from text by splitting on "," and mapping each
     * piece with Tag.valueOf. When a value is saved, every tag in options receives the property
     * tagPrefix(tag) + "." + config: selectedVal for chosen tags and unselectedVal for the rest,
     * so deselecting a tag is written out explicitly. An empty optional reaching the updater
     * yields the identity function and leaves the configuration unchanged. The selected collection
     * only seeds the current value shown. It may include tags that are not being assessed, as
     * Missing does.
     */
    private static PolicyInput.MultiChoiceInput.Impl<Tag> tagMultiChoice(String key, List<PolicyInput.InputValue<Tag>> options,
                                                                         Collection<Tag> selected, String config, String selectedVal,
                                                                         String unselectedVal) {
        return PolicyInput.MultiChoiceInput.builder(key, Input.fromStringValueSplitter(",", Tag::valueOf))
                .values(options)
                .withConfigUpdater(optTags -> optTags.<Function<MusicPolicyConfiguration, MusicPolicyConfiguration>>map(tags -> {
                    // Derived from the full option list rather than from the configuration, so a
                    // tag absent from options is never written. FluentIterable is lazy: the
                    // contains check runs again each time the loop below iterates it.
                    FluentIterable<Tag> unselected = FluentIterable.from(options).transform(PolicyInput.InputValue::getValue).filter(t -> !tags.contains(t));
                    return mpc -> {
                        // updateProperty returns the configuration to carry forward, so mpc is
                        // reassigned on every write. For config "required" with values "true" and
                        // "false", ticking a tag whose name() is GENRE writes
                        // tag.genre.required=true, and each unticked option gets false.
                        for (Tag tag : tags)
                            mpc = mpc.updateProperty(tagPrefix(tag) + "." + config, selectedVal);

                        for (Tag tag : unselected)
                            mpc = mpc.updateProperty(tagPrefix(tag) + "." + config, unselectedVal);

                        return mpc;
                    };
                }).orElse(Function.identity()))
                .withValueDescriber(v -> {
                    // Describes the selection by the tags' name() values, with ", " as the
                    // separator and " and " given for the final join.
                    String collect = StringUtils.joinWithLast(v.stream().map(Tag::name), ", ", " and ");
                    return collect;
                })
                .currentValue(ImmutableList.copyOf(selected))
                .build();
    }

    /**
     * Every per-tag property in this file starts with this prefix. The name is lower-cased, so a
     * tag whose name() is ALBUM_ARTIST gives tag.album_artist. Callers append "." and a setting
     * name, as in tag.album_artist.required.
     */
    public static String tagPrefix(Tag tag) {
        return "tag." + tag.name().toLowerCase();
    }

    /**
     * Only the builder that the function returns is built. A function may ignore the builder
     * passed in and return a new one, as TrackNumberPadding.parse does.
     */
    public static MusicPolicyDescriptions<TagCompliance, PolicyDescription<TagCompliance>> parseToDescription(Function<MusicPolicyDescriptions.Builder<TagCompliance, PolicyDescription<TagCompliance>>, MusicPolicyDescriptions.Builder<TagCompliance, PolicyDescription<TagCompliance>>> withFunction) {
        Builder<TagCompliance, PolicyDescription<TagCompliance>> builder = MusicPolicyDescriptions.builder();
        return withFunction.apply(builder).build();
    }

    // REGEX RULES

    public static class RegexRules {

        /**
         * Produces one description per regex rule script, with one boolean input per tag the
         * script applies to. Each input is labelled with the tag's friendly name and ticked when
         * the tag is in selected. When the script applies to no tags, the description has no
         * inputs, no custom strings, and assessors built straight from selected.
         */
        public static Iterable<PolicyDescription<TagCompliance>> rule(RegexRuleScript ruleScript, Collection<Tag> selected) {
            // Parsed once here and reused for the rule name, option, tag list, friendly name and
            // comment below.
            RegexTagRuleScript script = ruleScript.parse();

            // Only the first option the script declares is used. Its name is written into the
            // configuration when a tag is ticked, and it is passed to configureRule for every
            // assessed tag.
            RegexRuleScript.Option option = RegexRuleScript.Option.valueOf(script.options().head());

            // Load policy inputs -------------------------------------------------

            PolicyDescriptor pdDescriptor = PolicyDescriptor.valueOf(script.ruleName());
            // Kept apart from uBuilder so the branch without tags can still build from a builder
            // that has no inputs.
            PolicyDescription.NoInputBuilder<TagCompliance> noInputBuilder = PolicyDescription.builder(pdDescriptor, TagSyncPolicy.CATEGORY);

            // Converts the script's Scala collection so it can be streamed and iterated with Java
            // APIs.
            Collection<Tag> appliesTo = JavaConversions.asJavaCollection(script.appliesTo());

            // Stays null when appliesTo is empty. Both later steps branch on that null to choose
            // between the input-driven builder and the plain one.
            UntypedBuilder<TagCompliance, ?> uBuilder = null;
            if (!appliesTo.isEmpty()) {
                // The first tag is added through NoInputBuilder, which returns an UntypedBuilder.
                // The remaining tags must then be added to that returned builder, which is why the
                // head is split from the tail.
                Tag tagUsedToBuildFluentBuilderType = appliesTo.iterator().next();

                uBuilder = noInputBuilder.<Boolean, PolicyInput.BooleanInput.Impl>addInputUntyped(tagInput(script, selected, option, tagUsedToBuildFluentBuilderType));

                // The tail keeps the collection's iteration order, and that order becomes the
                // order of the inputs and of the assessors.
                List<Tag> tail = appliesTo.stream()
                        .skip(1)
                        .collect(Collectors.toList());

                for (Tag tag : tail)
                    uBuilder = uBuilder.addInputUntyped(tagInput(script, selected, option, tag));
            }

            // Strings come from the script's own resource bundle, wrapped with default
            // capitalisation, when the bundle loads. A MissingResourceException falls back to
            // strings built from the script: the friendly name as title, the rule comment as
            // summary, and a description of the inputs' present described values. Any other
            // failure ends in an IllegalStateException that names the rule.
            if (uBuilder != null)
                uBuilder = uBuilder.withStringsFromInputs((locale, inputList) ->
                                Try.of(() -> (ResourceBundle) ruleScript.strings().apply(locale))
                                        .map(rb -> (PolicyDescriptionStrings<TagCompliance>)PolicyDescriptionStrings.wrapDefaultCap(rb))
                                        .recover((x) -> Match(x).of(
                                        Case($(instanceOf(MissingResourceException.class)), t ->
                                                PolicyDescriptionStrings.<TagCompliance>builder()
                                                        .withTitle(() -> script.friendlyName())
                                                        .withSummary(() -> script.ruleComment())
                                                        .withDescription(() -> regexRuleDesc(inputList.stream()
                                                                .map(PolicyInput.Input::describeValue)
                                                                .filter(Optional::isPresent)
                                                                .map(Optional::get)
                                                                .collect(toList()), script.friendlyName()))
                                                        .build())
                                )).getOrElseThrow(x -> new IllegalStateException("Failed to load strings for " + script.ruleName(), x))
                );

            // Build policy description -------------------------------------------------

            PolicyDescription<TagCompliance> desc = null;

            // The assessor function receives the inputs when it runs, so the tags checked follow
            // each input's current value rather than selected. An input counts only when its value
            // is present and true. Its label, the friendly name set in tagInput, is turned back
            // into a Tag by Tag.fromFriendlyName.
            if (uBuilder != null) {
                desc = uBuilder.executeWithAssessors(
                        inputs -> configureRuleForTags(ruleScript, option,
                                inputs.stream()
                                        .filter(i -> i.currentValue().map(b -> Boolean.class.cast(b)).filter(b -> b).orElse(false))
                                        .map(i -> i.getLabel().get())
                                        .map(Tag::fromFriendlyName)
                                , pdDescriptor)
                        , ruleScript.responseChooser()
                ).build();
            } else {
                // Without inputs, the tags checked are read from selected when the assessors are
                // created, and the same response chooser is used.
                desc = noInputBuilder.executeWithAssessors(
                        () -> configureRuleForTags(ruleScript, option, selected.stream(), pdDescriptor),
                        ruleScript.responseChooser()).build();
            }

            // Returned as a one-element list, matching the Iterable shape the other families
            // return.
            return ImmutableList.of(desc);
        }

        /**
         * Parses the per-tag configuration and adds, under each tag, a command for every regex
         * rule that the tag's configuration names and that the supplied scripts can load.
         */
        static void populateCommands(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds, Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {
            Iterable<TagPolicyConfiguration> tagPolicyConfig = TagPolicyConfigurationParser.getTagPolicyConfiguration(configuration);
            cmds.putAll(parseRegexRulesConfig(regexRuleScriptSupplier, tagPolicyConfig));
        }

        /**
         * The message regexRuleDesc receives the described input values joined by "," as its first
         * argument and the lower-cased friendly name as its second.
         */
        private static String regexRuleDesc(List<String> tag, String friendlyName) {
            return getDefaultLocaleParameterisedString(PolicyDescriptionMsgs.MSGS, "regexRuleDesc",
                    Joiner.on(",").join(tag),
                    friendlyName.toLowerCase()
            );
        }

        /**
         * Filters each tag configuration's regex rules into loadable and unloadable ones. Each
         * loadable rule becomes a (tag, command) pair, and the pairs from all tags are
         * concatenated into one immutable multimap, so a tag may carry several rules. An empty
         * configuration gives an empty multimap.
         */
        private static ImmutableMultimap<Tag, TextualPolicyCommand<TagCompliance>> parseRegexRulesConfig(final Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier, Iterable<TagPolicyConfiguration> tagPolicyConfig) {
            Set<RegexRuleScript> regexRuleScripts = regexRuleScriptSupplier.get();
            Predicate<TagPolicyConfiguration.RegexScriptRuleConfig> loadable = TagPolicyConfigurationFunctions.RegexScriptRulePredicates.loadable(regexRuleScripts);

            final ImmutableMultimap<Tag, TextualPolicyCommand<TagCompliance>> activeRules =
                    Multimaps.<Tag, TextualPolicyCommand<TagCompliance>>createImmutableMultiMap(
                            Tuples.toMultimap(
                                    Iterables.concat(
                                            Iterables.transform(tagPolicyConfig, new com.google.common.base.Function<TagPolicyConfiguration, Iterable<Tuple<Tag, TextualPolicyCommand<TagCompliance>>>>() {
                                                @Override
                                                public Iterable<Tuple<Tag, TextualPolicyCommand<TagCompliance>>> apply(TagPolicyConfiguration tagConfig) {
                                                    Iterable<TagPolicyConfiguration.RegexScriptRuleConfig> loadableRules = Iterables.filter(tagConfig.regexRuleScriptRules, loadable);
                                                    Predicate<TagPolicyConfiguration.RegexScriptRuleConfig> unloadable = Predicates.not(TagPolicyConfigurationFunctions.RegexScriptRulePredicates.loadable(regexRuleScriptSupplier.get()));
                                                    Iterable<TagPolicyConfiguration.RegexScriptRuleConfig> unloadableRules = Iterables.filter(tagConfig.regexRuleScriptRules, unloadable);
                                                    // Unloadable rules are only logged. They produce no
                                                    // command and do not stop the tag's other rules from
                                                    // being added.
                                                    if (!Iterables.isEmpty(unloadableRules))
                                                        LOG.warn("Couldn't load rules: " + Joiner.on(",").join(unloadableRules));

                                                    return Iterables.transform(loadableRules, new com.google.common.base.Function<TagPolicyConfiguration.RegexScriptRuleConfig, Tuple<Tag, TextualPolicyCommand<TagCompliance>>>() {
                                                        @Override
                                                        public Tuple<Tag, TextualPolicyCommand<TagCompliance>> apply(TagPolicyConfiguration.RegexScriptRuleConfig scriptCmd) {
                                                            // The command is created from the same script set
                                                            // that the loadable filter was built from, so every
                                                            // rule reaching this point has a script to draw on.
                                                            return Tuple.<Tag, TextualPolicyCommand<TagCompliance>>create(tagConfig.tag, scriptCmd.<TagCompliance>createCommand(regexRuleScripts));
                                                        }
                                                    });
                                                }
                                            })
                                    )));
            return activeRules;
        }

        /**
         * Wraps each tag's configured rule in a compliance assessor. The stream is consumed once
         * in its given order, and an empty stream yields an empty list.
         */
        private static List<TagPolicyConfigurationParser.TextualPolicyCommandComplianceAssessor> configureRuleForTags(RegexRuleScript ruleScript, RegexRuleScript.Option option, Stream<Tag> tags, PolicyDescriptor pdDescriptor) {
           return tags
                   .map(tag -> ruleScript.<TagCompliance>configureRule(tag, option, pdDescriptor))
                   .map(TagPolicyConfigurationParser.TextualPolicyCommandComplianceAssessor::new)
                   .collect(toList());
        }

        /**
         * The input key and the updated property are both tagPrefix(tag) + "." + ruleName. Ticking
         * writes option.name there, and unticking passes an empty string to
         * booleanConfigUpdaterOrRemover. The value describer is given the tag's name().
         */
        private static PolicyInput.BooleanInput.Impl tagInput(RegexTagRuleScript script, Collection<Tag> selected, RegexRuleScript.Option option, Tag tag) {
            return
                    PolicyInput.BooleanInput.builder(tagPrefix(tag) + "." + script.ruleName(), Tags.toFriendlyName(tag))
                            .currentValue(selected.contains(tag))
                            .withConfigUpdater(booleanConfigUpdaterOrRemover(tagPrefix(tag) + "." + script.ruleName(),
                                    b -> b ? option.name : ""))
                            .withValueDescriber(booleanValueDescriber(tag.name()))
                            .build();
        }
    }

    /**
     * Track-artist consolidation, driven by the property named by TRACK_ARTIST_CONSOLIDATION_KEY.
     * The value enforceOne turns it on and allowVarying turns it off. The separate top-level
     * moveFeaturing property picks which of two TrackArtistRuleScript commands is used.
     */
    public static class TrackArtist {

        public static final String MOVE_FEATURING_DESC = "trackArtistConsolidationMoveFeaturingDesc";
        
        /**
         * Ignores its locale argument and loads the bundle named after the policy key through the
         * one-argument getBundle.
         */
        static final Function<Locale, ResourceBundle> TRACK_ARTIST_CONSOLIDATION_MSGS = l ->
                getBundle(defaultMessageBundleName(TagSyncPolicy.TRACK_ARTIST_CONSOLIDATION_KEY));
        
        /**
         * Describes the policy with a visible moveFeaturing checkbox and a hidden string input
         * fixed at enforceOne. The hidden input's delete operation writes allowVarying, so
         * removing the policy turns it off in the configuration. The assessor yields one command
         * only while the hidden value equals enforceOne, choosing the move-featuring variant when
         * the checkbox is true; any other value gives an empty list.
         */
        public static Iterable<PolicyDescription<TagCompliance>> enforce(boolean moveFeaturing) {

            // currentValueEmptyIfFalse leaves the checkbox empty when moveFeaturing is false, and
            // withValueForDescribe maps that empty value back to FALSE so the off state is still
            // described. RemediatingResponseChooser.none() is passed as the chooser for this
            // policy's responses.
            return ImmutableList.of(
                    PolicyDescription.builder(TagSyncPolicy.TRACK_ARTIST_CONSOLIDATION_KEY, TagSyncPolicy.CATEGORY)

                    .addInput(
                            PolicyInput.BooleanInput.builder("moveFeaturing",
                                    getDefaultLocaleString(TRACK_ARTIST_CONSOLIDATION_MSGS, 
                                            "trackArtistConsolidationMoveFeaturing"))
                                    .currentValueEmptyIfFalse(moveFeaturing)
                                    .withHelpText(getDefaultLocaleString(TRACK_ARTIST_CONSOLIDATION_MSGS, 
                                            "trackArtistConsolidationMoveFeaturingHelp"))
                                    .withValueDescriber(booleanValueDescriber(getDefaultLocaleString(TRACK_ARTIST_CONSOLIDATION_MSGS, 
                                            MOVE_FEATURING_DESC),""))
                                    .withValueForDescribe(val -> val.isPresent() ? val : Optional.of(Boolean.FALSE))
                                    .build()
                    )

                    .addInput(
                            PolicyInput.StringInput.builder(TagSyncPolicy.TRACK_ARTIST_CONSOLIDATION_KEY.getValue())
                                    .currentValue("enforceOne")
                                    .isHidden(true)
                                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue("allowVarying"))
                                    .build()
                    )
                        .executeWithAssessors((iMoveFeatures, iEnabled) -> iEnabled.currentValue()
                                .filter(v -> v.equals("enforceOne"))
                                .map(v -> iMoveFeatures.currentValue()
                                        .filter(moveFeatured -> moveFeatured)
                                        .<TextualPolicyCommand>map(moveFeatured -> TrackArtistRuleScript.createEnforceOneAndMoveFeaturingPolicyCommand())
                                        .orElse(TrackArtistRuleScript.createEnforceOnePolicyCommand())
                                )
                                .map(TextualPolicyCommandComplianceAssessor::new)
                                .map(ImmutableList::of)
                                .orElseGet(ImmutableList::of), RemediatingResponseChooser.none())
                    .build());
        }

        /**
         * When enforceOne is configured, the chosen command goes under ARTIST. Otherwise nothing
         * is added, and the null from the unconfigured supplier is discarded.
         */
        private static void populateCommands(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            withTrackArtistConsolidationConfiguration(configuration,
                    () -> null,
                    (moveFeaturing) -> cmds.put(CommonTags.ARTIST, moveFeaturing));
        }

        /**
         * Unconfigured adds the enforce(false) description as inactive. Configured adds whatever
         * the chosen command's describe() returns as active, so the active form comes from the
         * command rather than from enforce.
         */
        public static MusicPolicyDescriptions<TagCompliance, PolicyDescription<TagCompliance>> parse(MusicPolicyConfiguration configuration) {
            return parseToDescription(builder ->
                            withTrackArtistConsolidationConfiguration(configuration,
                                    () -> builder.addInactivePolicies(ImmutableList.copyOf(enforce(false))),
                                    cmd -> builder.addActivePolicies(ImmutableList.copyOf(cmd.describe())))
                    );
        }

        /**
         * Reads the key once. allowVarying, a missing key and any unrecognised value, which is
         * also logged, all return unconfigured.get(). Only the exact value enforceOne calls
         * enforceOne, passing the move-featuring command when the moveFeaturing property equals
         * "true" and the plain command otherwise, including when it is absent.
         */
        private static <R> R withTrackArtistConsolidationConfiguration(MusicPolicyConfiguration configuration, Supplier<R> unconfigured, Function<TextualPolicyCommand, R> enforceOne) {
            String trackArtistConsolidation = configuration.getProperty(TagSyncPolicy.TRACK_ARTIST_CONSOLIDATION_KEY.getValue());
            if (null != trackArtistConsolidation) {
                if (trackArtistConsolidation.equals("allowVarying"))
                    return unconfigured.get(); // not configured

                if (trackArtistConsolidation.equals("enforceOne"))
                    return enforceOne.apply((configuration.getProperty("moveFeaturing") != null && configuration.getProperty("moveFeaturing").equals("true")) ? TrackArtistRuleScript.createEnforceOneAndMoveFeaturingPolicyCommand()
                            : TrackArtistRuleScript.createEnforceOnePolicyCommand());

                LOG.warn("Saw unexpected value for " + TagSyncPolicy.TRACK_ARTIST_CONSOLIDATION_KEY + ": " + trackArtistConsolidation);
            }

            return unconfigured.get();
        }
    }

    /** Canonical artist policy: consolidates the artist and album artist tags.
     */
    public static class CanonicalArtist {

        /**
         * Follows the track-artist pattern: a hidden string input preset to "true" whose delete
         * operation writes "false". The assessor parses the value with Boolean.parseBoolean, which
         * ignores case, so any other value or an absent one gives no assessor. Responses are
         * chosen by highest score.
         */
        public static Iterable<PolicyDescription<TagCompliance>> policyDescription() {
            return ImmutableList.of(
                    PolicyDescription.<TagCompliance>builder(TagSyncPolicy.STANDARD_ARTIST_KEY, TagSyncPolicy.CATEGORY)
                    .addInput(
                            PolicyInput.StringInput.builder(TagSyncPolicy.STANDARD_ARTIST_KEY.getValue())
                                    .currentValue("true")
                                    .isHidden(true)
                                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue("false"))
                                    .build()
                    )
                    .executeWithAssessors(iCanonicalArtist ->
                                    iCanonicalArtist.currentValue()
                                            .map(Boolean::parseBoolean)
                                            .filter(b -> b)
                                            .map(b -> ConsolidateArtistRuleScript.createConsolidateArtistPolicyCommand())
                                            .map(TextualPolicyCommandComplianceAssessor::new)
                                            .map(ImmutableList::of)
                                            .orElseGet(ImmutableList::of)
                    , RemediatingResponseChooser.highestScore()).build());
        }

        /**
         * One consolidate-artist command is registered under both ARTIST and ALBUM_ARTIST. The
         * non-short-circuit | makes both puts run; with || the second would be skipped once the
         * first returned true. The boolean result itself is discarded.
         */
        public static void populateCommands(MusicPolicyConfiguration config, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            withStandardArtistConsolidationConfiguration(config,
                    () -> null,
                    cmd -> cmds.put(CommonTags.ARTIST, (TextualPolicyCommand<TagCompliance>) cmd) | cmds.put(CommonTags.ALBUM_ARTIST, (TextualPolicyCommand<TagCompliance>)cmd));
        }

        /**
         * Only the exact, case-sensitive value "true" builds the command. "false", a missing key
         * and unrecognised values, which are logged, all go to unconfigured. This is stricter than
         * the parseBoolean check in policyDescription.
         */
        static <R> R withStandardArtistConsolidationConfiguration(MusicPolicyConfiguration configuration, Supplier<R> unconfigured, Function<TextualPolicyCommand, R> configured) {
            String standardArtistConsolidation = configuration.getProperty(TagSyncPolicy.STANDARD_ARTIST_KEY.getValue());
            if (null != standardArtistConsolidation) {
                if (standardArtistConsolidation.equals("false"))
                    return unconfigured.get(); // not configured

                if (standardArtistConsolidation.equals("true"))
                    return configured.apply(ConsolidateArtistRuleScript.createConsolidateArtistPolicyCommand());

                LOG.warn("Saw unexpected value for " + TagSyncPolicy.STANDARD_ARTIST_KEY + ": " + standardArtistConsolidation);
            }

            return unconfigured.get();
        }

        /**
         * Mirrors TrackArtist.parse: the default description is inactive when unconfigured, and
         * the command's own describe() output is active when configured.
         */
        public static MusicPolicyDescriptions<TagCompliance, PolicyDescription<TagCompliance>> parse(MusicPolicyConfiguration configuration) {
            return parseToDescription(builder ->
                            withStandardArtistConsolidationConfiguration(configuration,
                                    () -> builder.addInactivePolicies(ImmutableList.copyOf(policyDescription())),
                                    cmd -> builder.<TagCompliance>addActivePolicies(ImmutableList.copyOf(cmd.describe())))
            );
        }

        /**
         * Loaded by bundle name alone; the locale argument is not passed to getBundle.
         */
        static final Function<Locale, ResourceBundle> CANONICAL_ARTIST_MSGS = l ->
                getBundle(defaultMessageBundleName(TagSyncPolicy.STANDARD_ARTIST_KEY));
    }

    /**
     * Restricts the genre tag to a configured set of allowable genres.
     */
    public static class GenreConsolidation {
        
        /**
         * Its value is used both as the property key holding the comma-separated genre list and as
         * the key of the genre input.
         */
        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("allowableGenres");
        
        /**
         * Loaded by bundle name alone, without the locale argument.
         */
        static final Function<Locale, ResourceBundle> ALLOW_GENRES_MSGS = l ->
                getBundle(defaultMessageBundleName(DESCRIPTOR));
        
        /**
         * Describes the policy with a multi-string input that is seeded with currentValues and
         * offers allValues, each shown as its own description, plus a hidden boolean
         * allowableGenresEnabled preset to true. The assessor turns the current genre list into a
         * single AllowableGenresCommand. An absent value yields no assessor, while an empty list
         * still yields a command with no genres. Responses are chosen by highest score.
         */
        public static Iterable<PolicyDescription<TagCompliance>> consolidateGenres(MusicPolicyConfiguration configuration, List<String> currentValues, List<String> allValues) {
            return ImmutableList.of(
                    PolicyDescription.builder(DESCRIPTOR, TagSyncPolicy.CATEGORY)
                            .addInput(
                                    PolicyInput.MultiStringInput.builder(DESCRIPTOR.getValue())
                                            .currentValue(currentValues)
                                            .values(allValues.stream().map(v -> PolicyInput.InputValue.withValueAndDescription(v, v)).collect(toList()))
                                            .withHelpText(getDefaultLocaleString(ALLOW_GENRES_MSGS, "allowGenresHelp"))
                                            .withPlaceholder(getDefaultLocaleString(ALLOW_GENRES_MSGS, "allowGenresPlaceholder"))
                                            .withValueDescriber(v -> allowGenresDesc(Iterables.toArray(v, String.class)))
                                            .build()
                            ).addInput(
                            PolicyInput.BooleanInput.builder("allowableGenresEnabled", "")
                                    .currentValue(true)
                                    .isHidden(true)
                                    .build()
                    )
                        .executeWithAssessors((iAllowableGenres, iEnabled) -> iAllowableGenres.currentValue()
                                .map(genres -> Iterables.toArray(genres, String.class))
                                .map(AllowableGenresCommand::new)
                                .map(TextualPolicyCommandComplianceAssessor::new)
                                .map(ImmutableList::of)
                                .orElseGet(ImmutableList::of),
                                RemediatingResponseChooser.highestScore())
                            .build());
        }

        /**
         * An empty array gives the allowNoGenres message. Otherwise the genres are joined with ","
         * and a final "or" and substituted into allowGenresDesc.
         */
        public static String allowGenresDesc(String[] allowableGenres) {
            return allowableGenres.length > 0
                    ? getDefaultLocaleParameterisedString(ALLOW_GENRES_MSGS, "allowGenresDesc", StringUtils.joinWithLast(ImmutableList.copyOf(allowableGenres).stream(), ",", "or"))
                    : getDefaultLocaleString(ALLOW_GENRES_MSGS, "allowNoGenres");
        }

        /**
         * When the policy is enabled, puts one AllowableGenresCommand under GENRE. The optional
         * from createAllowableGenresCommand is always present, so this happens even for an empty
         * genre list. When disabled, the supplier returns false and nothing is added.
         */
        public static void populateCommands(MusicPolicyConfiguration config, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            withAllowableGenreConfiguration(config,
                    () -> false,
                    allowableGenres -> {
                        Optional<AllowableGenresCommand> allowableGenresCommand = createAllowableGenresCommand(allowableGenres);
                        return allowableGenresCommand.map(cmd -> cmds.put(CommonTags.GENRE, cmd))
                                                        .orElseGet(() -> false);});
        }

        /** Execute `func` using the configured genres. The list of genres passed into `func` will contain raw
         *  values from the allowable genres configuration key.
         */
        private static <R> R withAllowableGenreConfiguration(MusicPolicyConfiguration configuration, Supplier<R> unconfigured, Function<String[], R> func) {
            // The enabled flag is checked first, so a stored genre list is ignored unless
            // allowableGenresEnabled is set to true.
            if (!isAllowableGenresEnabled(configuration)) return unconfigured.get();

            // Splits on commas without trimming, so "Rock, Jazz" gives "Rock" and " Jazz". A
            // missing property gives an empty array, but an empty string gives one empty genre,
            // because "".split(",") returns a single "".
            String[] allowableGenres = Optional.ofNullable(configuration.getProperty(DESCRIPTOR.getValue()))
                                               .map(s -> s.split(","))
                                               .orElse(new String[0]);
            return func.apply(allowableGenres);
        }

        /**
         * Enabled only when the property is present and Boolean.parseBoolean reads it as true,
         * ignoring case; any other text counts as disabled.
         */
        static boolean isAllowableGenresEnabled(MusicPolicyConfiguration configuration) {
            String allowableGenresEnabled = configuration.getProperty("allowableGenresEnabled");
            return null != allowableGenresEnabled && Boolean.parseBoolean(allowableGenresEnabled);
        }

        /** Creates the {@link AllowableGenresCommand} for the given genres.
         */
        private static Optional<AllowableGenresCommand> createAllowableGenresCommand(String[] allowableGenres) {
            return Optional.of(new AllowableGenresCommand(allowableGenres));
        }

        /**
         * Both branches load the default genre tree and offer every genre it lists. Unconfigured
         * seeds the inactive description with the names of the tree's roots. Configured seeds the
         * active one with the raw configured values, untrimmed, as split above.
         */
        public static MusicPolicyDescriptions<TagCompliance, PolicyDescription<TagCompliance>> parse(MusicPolicyConfiguration configuration) {
            return parseToDescription(builder -> withAllowableGenreConfiguration(configuration,
                        () -> {
                            GenreTree genreTree = AllowableGenresCommand.DEFAULT_GENRE_TREE_SUPPLIER.get();

                            return builder.addInactivePolicies(ImmutableList.copyOf(
                                    consolidateGenres(configuration, genreTree.getRoots().stream().map(GenreNode::getName).collect(toList()), GenreUtils.listAllGenres(genreTree))));
                            },
                            allowableGenres -> {
                                GenreTree genreTree = AllowableGenresCommand.DEFAULT_GENRE_TREE_SUPPLIER.get();
                                return builder.addActivePolicies(ImmutableList.copyOf(
                                            consolidateGenres(configuration, ImmutableList.copyOf(allowableGenres), GenreUtils.listAllGenres(genreTree))));
                            })
            );
        }
    }

    /**
     * Track-number format policy. The trackNumberFormat property selects the command: auto maps to
     * AlbumSizeDependentLeftPadZeroesTrackNumberCommand, and one, two or three map to
     * ExpectedLengthTrackNumberCommand with 1, 2 or 3. A missing key or ignore turns it off, and
     * trackNumberFormatChangeAutomatically chooses between manual and automatic remediation.
     */
    public static class TrackNumberPadding {

        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("track-padding");

        /**
         * The choices offered in the list input. The first string is the stored value, matched
         * exactly by withParsed, and the second is its English description.
         */
        private static final List<PolicyInput.InputValue<String>> IV_TRACK_NUMBER_FORMATS = ImmutableList.of(
                PolicyInput.InputValue.withValueAndDescription("auto", "Determined by number of tracks in album"),
                PolicyInput.InputValue.withValueAndDescription("two", "Two digits"),
                PolicyInput.InputValue.withValueAndDescription("three", "Three digits")
        );

        /**
         * Builds fresh builders rather than using the one parseToDescription passes in. A
         * recognised format adds pd(format, fixAutomatically) as the single active policy, since
         * all four configured callbacks are the same function. A disabled or unrecognised value
         * adds pad("auto", false) as inactive.
         */
        public static MusicPolicyDescriptions<TagCompliance, PolicyDescription<TagCompliance>> parse(final MusicPolicyConfiguration configuration) {
            Function<PolicyDescription<TagCompliance>, Builder<TagCompliance, PolicyDescription<TagCompliance>>> configured = pd ->

                    MusicPolicyDescriptions.<TagCompliance, PolicyDescription<TagCompliance>>builder()
                        .addActivePolicy(pd);
            Supplier<Builder<TagCompliance, PolicyDescription<TagCompliance>>> unconfigured = () ->
                    MusicPolicyDescriptions.<TagCompliance, PolicyDescription<TagCompliance>>builder()
                            .addInactivePolicies(ImmutableList.copyOf(pad("auto", false)));
            return parseToDescription(builder ->
                                    withTrackNumberFormatConfig(configuration,
                                            unconfigured,
                                            (format, auto) -> withTrackNumberFormatPolicyDescriptionParsed(format,
                                                    auto,
                                                    unconfigured,
                                                    configured,
                                                    configured,
                                                    configured,
                                                    configured)));
        }
        
        /**
         * Wraps pd in a one-element list, the shape the other description factories return.
         */
        public static Iterable<PolicyDescription<TagCompliance>> pad(String currentVal, boolean fixAutomatically) {
            return ImmutableList.of(pd(currentVal, fixAutomatically));
        }

        /**
         * Builds a list input named trackNumberFormat preset to currentVal. Deleting it writes
         * "ignore", which isTrackNumberFormatEnabled treats as off. The assessor reparses the
         * current value through withTrackNumberFormatCommandParsed, so an unrecognised value
         * yields no assessor. Automation maps MANUAL to no remediation and AUTOMATIC to executing
         * responses, starts from fixAutomatically, and saves the choice under
         * trackNumberFormatChangeAutomatically. The describer gives two and three the same message
         * with 2 or 3.
         */
        private static PolicyDescription.PolicyDescription1<TagCompliance, PolicyInput.ListInput.Impl<String>> pd(String currentVal, boolean fixAutomatically) {
            return
                PolicyDescription.builder(DESCRIPTOR, TagSyncPolicy.CATEGORY)
                    .addInput(
                        PolicyInput.ListInput.builder("trackNumberFormat")
                                .currentValue(currentVal)
                                .values(IV_TRACK_NUMBER_FORMATS)
                                .withValueDescriber(valueDescriber(ImmutableMap.of(
                                        "auto", getDefaultLocaleString(TRACK_NUMBER_PADDING_MSGS, "trackNumberPaddingAlbumSizeDependentDesc"),
                                        "two", getDefaultLocaleParameterisedString(TRACK_NUMBER_PADDING_MSGS, "trackNumberPaddingExpectedSizeDesc", 2),
                                        "three", getDefaultLocaleParameterisedString(TRACK_NUMBER_PADDING_MSGS, "trackNumberPaddingExpectedSizeDesc", 3)
                                )))
                                .withHelpText(getDefaultLocaleString(TRACK_NUMBER_PADDING_MSGS, "trackNumberPaddingHelp"))
                                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue("ignore"))
                                    .build())
                        .executeWithAssessors(iFormat ->
                                iFormat.currentValue()
                                        .flatMap(v -> withTrackNumberFormatCommandParsed(v,
                                                Optional::empty,
                                                cmd -> Optional.of(cmd),
                                                cmd -> Optional.of(cmd),
                                                cmd -> Optional.of(cmd),
                                                cmd -> Optional.of(cmd)))
                                        .map(TextualPolicyCommandComplianceAssessor::new)
                                        .map(ImmutableList::of)
                                        .orElseGet(ImmutableList::of)
                            , RemediatingResponseChooser.all())
                        .allowAutomation(
                                ImmutableMap.of(MANUAL, ComplianceRemediationStrategy.noRemediation(),
                                        AUTOMATIC, ComplianceRemediationStrategy.executeResponses()),
                                fixAutomatically ? AUTOMATIC : MANUAL,
                                PolicyInput.ConfigUpdaters.defaultBooleanAutomationConfigUpdater("trackNumberFormatChangeAutomatically")
                        )
                        .build();
        }

        /**
         * Puts the parsed command under TRACK_NUMBER. All four format branches do the same put,
         * and a disabled or unrecognised format adds nothing.
         */
        private static void populateCommands(MusicPolicyConfiguration config, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            withTrackNumberFormatConfig(config,
                    () -> null,
                    (format, auto) -> withTrackNumberFormatCommandParsed(format,
                            () -> null,
                            cmd -> cmds.put(CommonTags.TRACK_NUMBER, (TextualPolicyCommand<TagCompliance>)cmd),
                            cmd -> cmds.put(CommonTags.TRACK_NUMBER, (TextualPolicyCommand<TagCompliance>)cmd),
                            cmd -> cmds.put(CommonTags.TRACK_NUMBER, (TextualPolicyCommand<TagCompliance>)cmd),
                            cmd -> cmds.put(CommonTags.TRACK_NUMBER, (TextualPolicyCommand<TagCompliance>)cmd)
                    ));
        }

        /**
         * A missing property means false. Otherwise Boolean.valueOf decides, so only "true" in any
         * letter case turns automation on.
         */
        private static boolean isFixAutomatically(MusicPolicyConfiguration configuration) {
            String fixAutomaticallySetting = configuration.getProperty("trackNumberFormatChangeAutomatically");
            return fixAutomaticallySetting != null
                    ? Boolean.valueOf(fixAutomaticallySetting)
                    : false;
        }

        /**
         * Enabled when the property exists and is not exactly "ignore". An unknown value such as
         * "four" counts as enabled here and only drops out later in withParsed.
         */
        static boolean isTrackNumberFormatEnabled(MusicPolicyConfiguration configuration) {
            String trackNumberFormat = configuration.getProperty("trackNumberFormat");
            return null != trackNumberFormat && !trackNumberFormat.equals("ignore");
        }

        /**
         * Applies `func` to the configured track number format, or returns the unconfigured value if the format is not enabled.
         */
        private static <R> R withTrackNumberFormatConfig(MusicPolicyConfiguration configuration, Supplier<R> unconfigured, BiFunction<String, Boolean, R> func) {
            if (!isTrackNumberFormatEnabled(configuration)) return unconfigured.get();

            String trackNumberFormat = configuration.getProperty("trackNumberFormat");
            return func.apply(trackNumberFormat, isFixAutomatically(configuration));
        }

        /**
         * The format must be one of auto, one, two or three; any other value
         * yields the unconfigured value.
         */
        private static <R> R withTrackNumberFormatCommandParsed(String trackNumberFormat,
                                                                Supplier<R> unconfigured,
                                                                Function<TextualPolicyCommand<TagCompliance>, R> auto,
                                                                Function<TextualPolicyCommand<TagCompliance>, R> one,
                                                                Function<TextualPolicyCommand<TagCompliance>, R> two,
                                                                Function<TextualPolicyCommand<TagCompliance>, R> three) {

            // Each command is constructed inside its own supplier, so only the one for the matched
            // format is created on each call.
            return TrackNumberPadding.withParsed(trackNumberFormat,
                    unconfigured,
                    () -> auto.apply(new AlbumSizeDependentLeftPadZeroesTrackNumberCommand()),
                    () -> one.apply(new ExpectedLengthTrackNumberCommand(1)),
                    () -> two.apply(new ExpectedLengthTrackNumberCommand(2)),
                    () -> three.apply(new ExpectedLengthTrackNumberCommand(3)));
        }

        private static <R> R withTrackNumberFormatPolicyDescriptionParsed(String trackNumberFormat,
                                                                          boolean fixAutomatically,
                                                                          Supplier<R> unconfigured,
                                                                          Function<PolicyDescription<TagCompliance>, R> auto,
                                                                          Function<PolicyDescription<TagCompliance>, R> one,
                                                                          Function<PolicyDescription<TagCompliance>, R> two,
                                                                          Function<PolicyDescription<TagCompliance>, R> three) {

            // Same dispatch for descriptions. The matched format's name is passed back to pd as
            // the input's current value, together with the automation flag.
            return TrackNumberPadding.withParsed(trackNumberFormat,
                    unconfigured,
                    () -> auto.apply(pd("auto", fixAutomatically)),
                    () -> one.apply(pd("one", fixAutomatically)),
                    () -> two.apply(pd("two", fixAutomatically)),
                    () -> three.apply(pd("three", fixAutomatically)));
        }

        /**
         * The single comparison point shared by the command and description paths. The match is
         * exact and case-sensitive, so "Two" falls through to unconfigured. Callers pass a value
         * already checked for null or taken from an Optional, since a null format would throw at
         * the first equals.
         */
        private static <R> R withParsed(String trackNumberFormat,
                                        Supplier<R> unconfigured,
                                        Supplier<R> auto,
                                        Supplier<R> one,
                                        Supplier<R> two,
                                        Supplier<R> three) {

            if (trackNumberFormat.equals("auto")) return auto.get();
            if (trackNumberFormat.equals("one")) return one.get();
            if (trackNumberFormat.equals("two")) return two.get();
            if (trackNumberFormat.equals("three")) return three.get();

            return unconfigured.get();
        }

        /**
         * Loaded by bundle name alone; the locale argument is not passed on.
         */
        static final Function<Locale, ResourceBundle> TRACK_NUMBER_PADDING_MSGS = l ->
                getBundle(defaultMessageBundleName(DESCRIPTOR));
    }

    /**
     * Capitalisation policy: one list input per alphabetic tag except COMMENT, each choosing a
     * CapitalisationRule. Every non-IGNORE choice becomes one command for its tag. Each input
     * encodes its choice as "RULE|TAG" text through its value describer, and the assessor and the
     * description text both decode that text back into rules and tags.
     */
    public static class CaseRules {
        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("capitalisation");

        /**
         * English labels for each rule shown in the choice list.
         */
        static final Map<CapitalisationRule, String> FRIENDLY_CAPITALISATION_RULE_NAMES = ImmutableMap.<CapitalisationRule, String>builder()
                .put(CapitalisationRule.IGNORE, "Ignore")
                .put(CapitalisationRule.LOWER, "Lower case")
                .put(CapitalisationRule.SENTENCE, "Sentence case")
                .put(CapitalisationRule.TITLE, "Title case")
                .put(CapitalisationRule.TITLE_EXCEPT_CLOSED_CLASS, "Title case (except for closed class words)")
                .put(CapitalisationRule.UPPER, "Upper case")
                .build();

        /**
         * Separator between rule name and tag name in described values. The decoders below split
         * on a literal "|", so this constant and those literals must stay equal.
         */
        private static final String VALUE_DESCRIBER_DELIM = "|";

        /**
         * One choice per CapitalisationRule constant, in declaration order, labelled from
         * FRIENDLY_CAPITALISATION_RULE_NAMES.
         */
        static final List<PolicyInput.InputValue<CapitalisationRule>> IV_CAPITALISATION_RULES = Arrays.stream(CapitalisationRule.values())
                        .map(cr -> PolicyInput.InputValue.withValueAndDescription(cr, FRIENDLY_CAPITALISATION_RULE_NAMES.get(cr)))
                        .collect(toList());

        /**
         * The key is tag.<name>.capitalisation and the label is the tag's friendly name. For TITLE
         * on a tag whose name() is GENRE the describer emits "TITLE|GENRE". withValueForDescribe
         * hides IGNORE, so ignored tags describe nothing and produce no command. Deleting the
         * input writes IGNORE.
         */
        private static PolicyInput.ListInput<CapitalisationRule> tagInput(CapitalisationRule caseRule, Tag tag) {
            return PolicyInput.ListInput.<CapitalisationRule>builder(tagPrefix(tag) + "." + DESCRIPTOR.getValue(), CapitalisationRule::valueOf)
                    .values(IV_CAPITALISATION_RULES)
                    .currentValue(caseRule)
                    .withLabel(Tags.toFriendlyName(tag))
                    .withValueDescriber(cr -> cr.name() + VALUE_DESCRIBER_DELIM + tag.name())
                    .withValueForDescribe(cv -> cv.filter(cr -> cr != CapitalisationRule.IGNORE))
                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue(CapitalisationRule.IGNORE))
                    .build();
        }

        /**
         * Adds one capitalisation command per tag whose configured rule is not IGNORE. The pairs
         * pass through Tuples.toMap and Multimaps.forMap, so the result holds at most one
         * capitalisation command for each tag.
         */
        public static void populateCommands(MusicPolicyConfiguration config, Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            final Iterable<TagPolicyConfiguration> tagPolicyConfig = TagPolicyConfigurationParser.getTagPolicyConfiguration(config);

            cmds.putAll(
                    com.google.common.collect.Multimaps.forMap(Tuples.toMap(
                                    Iterables.transform(Iterables.filter(tagPolicyConfig, new Predicate<TagPolicyConfiguration>() {
                                        @Override
                                        public boolean apply(TagPolicyConfiguration tagConfig) {
                                            return !tagConfig.capitalisationRule.equals(CapitalisationRule.IGNORE);
                                        }
                                    }), new com.google.common.base.Function<TagPolicyConfiguration, Tuple<Tag, TextualPolicyCommand<TagCompliance>>>() {
                                        @Override
                                        public Tuple<Tag, TextualPolicyCommand<TagCompliance>> apply(TagPolicyConfiguration tagConfig) {
                                            return Tuple.<Tag, TextualPolicyCommand<TagCompliance>>create(tagConfig.tag, ((CapitalisationRule) TagPolicyConfigurationFunctions.CAPITALISATION_RULE.apply(tagConfig)).<TagCompliance>createCommand(tagConfig.tag));
                                        }
                                            })
                            )));
        }

        /**
         * The input list comes from a fixed set, the alphabetic tags minus COMMENT, not from
         * settings. Each input is preset from settings, or IGNORE when a tag has no entry.
         * Assessors, automation and description text are all derived from the inputs' described
         * values when they are used, so later edits to the inputs are reflected.
         */
        public static Iterable<PolicyDescription<TagCompliance>> caseRules(Map<Tag, CapitalisationRule> settings, MusicPolicyConfiguration config) {
            // Load policy inputs -------------------------------------------------

            PolicyDescription.NoInputBuilder noInputBuilder = PolicyDescription.builder(DESCRIPTOR, TagSyncPolicy.CATEGORY);

            /**
             * Just use alphabetic (so no year, track number etc.)
             */
            Iterable<Tag> appliesTo = () ->
                    ImmutableList.copyOf(CommonTags.allAlphabetic)
                            .stream()
                            .filter(t -> !t.equals(CommonTags.COMMENT))
                            .iterator();

            // Folds the inputs onto the builder one at a time, in tag order. The combiner (b, i)
            // -> b is only called by parallel streams, and this stream is sequential.
            UntypedBuilder<TagCompliance, ?> builder = StreamSupport.stream(appliesTo.spliterator(), false)
                    .map(tag -> tagInput(
                            Optional.ofNullable(settings.get(tag)).orElse(CapitalisationRule.IGNORE)
                            , tag))
                    .reduce(noInputBuilder, (b, i) -> b.addInputUntyped(i), (b, i) -> b);

            // Build policy description -------------------------------------------------

            PolicyDescription<TagCompliance> desc;

            // The assessor rebuilds rule-to-tag pairs from each described value: "TITLE|GENRE"
            // splits into ["TITLE", "GENRE"] and becomes TITLE mapped to GENRE. IGNORE inputs
            // describe nothing and drop out. One assessor is created per pair in insertion order,
            // and the whole set is automated according to config.
            desc = builder.executeWithAssessors(
                    tags -> {
                        LinkedListMultimap<CapitalisationRule, Tag> vals = tags.stream()
                                .map(i -> i.describeValue())
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .map(cv -> Splitter.on("|").splitToList(cv))
                                .reduce(LinkedListMultimap.<CapitalisationRule, Tag>create(),
                                        (map, pair) -> {
                                            map.put(CapitalisationRule.valueOf(pair.get(0)), Tag.valueOf(pair.get(1)));
                                            return map;
                                        }, (map, map2) -> map);
                        List<TextualPolicyCommandComplianceAssessor> collect = vals.entries().stream()
                                .map(ruleToTag -> ruleToTag.getKey().createCommand(ruleToTag.getValue()))
                                .map(TextualPolicyCommandComplianceAssessor::new)
                                .collect(toList());
                        return collect;
                    },
                    RemediatingResponseChooser.all())
                    .allowAutomation(
                            ImmutableMap.of(MANUAL, ComplianceRemediationStrategy.noRemediation(),
                            AUTOMATIC, ComplianceRemediationStrategy.executeResponses()),
                            config
                    )
                    .withStringsFromInputs(CASE_RULE_STRINGS)
                    .build();

            return ImmutableList.of(desc);
        }

        /**
         * Writes one sentence per rule in first-insertion order. The message caseRuleDesc receives
         * the rule's friendly name, its tag count, and the two parts returned by joinTransformed
         * over the tag names wrapped in <code>, with the second part defaulting to "". Sentences
         * are joined with ". " and end with ".", so an empty multimap gives just ".".
         */
        public static String caseRuleDesc(LinkedListMultimap<CapitalisationRule, Tag> m) {

            Set<Map.Entry<CapitalisationRule, Collection<Tag>>> entries = m.asMap().entrySet();

             return entries.stream()
                    .map(
                            e -> {
                                List<String> tagStrings = e.getValue().stream().map(Tag::name).collect(toList());
                                Tuple<String, com.google.common.base.Optional<String>> joinTransformed = StringUtils.joinTransformed(ImmutableList.copyOf(tagStrings),
                                        s -> "<code>" + s + "</code>");
                                return getDefaultLocaleParameterisedString(CASE_RULE_MSGS,  "caseRuleDesc",
                                        e.getKey().friendlyName(), tagStrings.size(),
                                        joinTransformed.a(), joinTransformed.b().or("")
                                );
                            })
                     .collect(joining(". ", "", "."));
        }

        /**
         * Starts from the locale's capitalisation bundle with default capitalisation and overrides
         * two texts. The description decodes the inputs' "RULE|TAG" values into a multimap and
         * passes it to caseRuleDesc. The combiner in the reduce is only used by parallel streams.
         */
        public static final MoreFunctions.Function2<Locale, List<PolicyInput.Input<?, ?>>, PolicyDescriptionStrings<TagCompliance>> CASE_RULE_STRINGS =
         (locale, inputs) ->
                 PolicyDescriptionStrings.<TagCompliance> wrapDefaultCap(CaseRules.CASE_RULE_MSGS.apply(locale))
                            .withDescription(() -> {
                                LinkedListMultimap<CapitalisationRule, Tag> m = inputs.stream()
                                        .map(Input::describeValue) // get the value
                                        .filter(Optional::isPresent) // keep present values
                                        .map(Optional::get)
                                        .map(cv -> {
                                            List<String> split = Splitter.on("|").splitToList(cv);
                                            return split;
                                        }) // split the value into components
                                        .reduce(LinkedListMultimap.<CapitalisationRule, Tag> create(),
                                                (map, pair) -> {
                                                    map.put(CapitalisationRule.valueOf(pair.get(0)), Tag.valueOf(pair.get(1)));
                                                    return map;
                                                }, (map, map2) -> map);
                                return caseRuleDesc(m);
                            })
                            .withGetAlbumObjectNonComplianceDescription(cap -> {
                                Tag[] tags = cap.getTags();
                                if (tags.length > 1) throw new IllegalArgumentException("Only one tag expected but found: " + Arrays.asList(tags));
                                Tag tag = tags[0];
                                Optional<CapitalisationRule> findFirst = Optionals.flattenedStream(
                                        inputs.stream()
                                        // filter down the input value to the appropriate tag
                                        .filter(i -> i.getLabel().filter(lbl -> lbl.toLowerCase().equals(Tags.toFriendlyName(tag).toLowerCase())).isPresent())
                                        .map(i -> i.currentValue())
                                ).findFirst();
                                return findFirst.map(cr -> Internationalisation.parameterised(CaseRules.CASE_RULE_MSGS.apply(locale), "_pd.album.object.noncompliant.description", cr.friendlyName()))
                                                .orElse("[unknown]");
                            });


    /**
     * Passes the requested locale through to getBundle, so the strings follow the caller's locale.
     */
    static final Function<Locale, ResourceBundle> CASE_RULE_MSGS = l ->
            getBundle(defaultMessageBundleName(DESCRIPTOR), l);

    /**
     * Assessment identity keyed by the capitalisation descriptor's value, with a fixed English
     * summary.
     */
    public static final ComplianceAssessmentIdentification CAP_ID =
            ComplianceAssessmentIdentification.valueOf(DESCRIPTOR.getValue()).withSummary("Incorrect capitalisation");
    }

    /**
     * Required-tags policy. The user ticks which tags from POSSIBLE_FIELDS must be present, and
     * the choice is stored as tag.<name>.required true or false. Assessment reuses the sync
     * assessor with require(true) applied to each tag's configuration.
     */
    public static class Missing {
        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("missing");
        
        /**
         * The tags offered by the missing-tags input. The automation updater also writes the
         * autopopulate setting for every tag in this list.
         */
        public static List<Tag> POSSIBLE_FIELDS = ImmutableList.of(CommonTags.ALBUM_ARTIST, CommonTags.GENRE, CommonTags.YEAR, CommonTags.DISC_NUMBER, CommonTags.TRACK_NAME, CommonTags.TRACK_NUMBER);

        static final List<PolicyInput.InputValue<Tag>> IV_TAGS = POSSIBLE_FIELDS.stream()
                        .map(f -> PolicyInput.InputValue.withValueAndDescription(f, Tags.toFriendlyName(f)))
                        .collect(toList());

        /**
         * The input shows selected and selectedButInactive together as ticked, but the assessor
         * checks only tags in selected. Each checked tag gets a sync assessor with require(true),
         * using the missing-tags bundle for the current locale, and responses are picked per
         * affected storage node. Saving automation writes tag.<name>.autopopulate for every
         * possible field: "true" only when AUTOMATIC is chosen, and "false" otherwise, including
         * when no value is given.
         */
        public static List<PolicyDescription<TagCompliance>> missing(MusicPolicyConfiguration configuration,
                                                                                  Set<Tag> selected,
                                                                                  Set<Tag> selectedButInactive,
                                                                                  boolean autopopulate,
                                                                                  Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {

            PolicyDescription<TagCompliance> desc = PolicyDescription.builder(DESCRIPTOR, TagSyncPolicy.CATEGORY)
                    .addInput(tagMultiChoice("missing-tags", IV_TAGS,
                            ImmutableList.<Tag>builder().addAll(selected).addAll(selectedButInactive).build(),
                            "required", Boolean.TRUE.toString(), Boolean.FALSE.toString()))
                    .executeWithAssessors(
                            (iTags) -> Sync.<TagCompliance> syncComplianceAssessor(iTags,
                                            selected::contains, // only assess the active selections
                                            config -> config.require(true),
                                            configuration,
                                            regexRuleScriptSupplier, MISSING_MSGS.apply(Internationalisation.CURRENT_LOCALE))
                            , Sync::chooseOneResponseForEachAffectedStorageNode)
                    .allowAutomation(
                            ImmutableMap.of(MANUAL, ComplianceRemediationStrategy.noRemediation(), AUTOMATIC, ComplianceRemediationStrategy.executeResponses()),
                            autopopulate ? AUTOMATIC : MANUAL,
                            optAutomation -> cmd -> {
                                for (Tag tag : POSSIBLE_FIELDS)
                                    cmd = cmd.updateProperty(tagPrefix(tag) + "." + "autopopulate", ((Optional<PolicyDescription.Automation>) optAutomation).map(auto -> auto == AUTOMATIC).orElse(Boolean.FALSE).toString());
                                return cmd;
                            }
                    )
                    .build();

            return ImmutableList.of(desc);
        }

        static final Function<Locale, ResourceBundle> MISSING_MSGS = l ->
                getBundle(defaultMessageBundleName(DESCRIPTOR), l);


    }


    /**
     * Linked-release sync policy and the shared assessment machinery. syncComplianceAssessor
     * builds one SyncToLinkedReleasesPolicyCommand per tag to assess. Correctness is evaluated
     * against a PipelineTagSource whose tag values first pass through every configured tag
     * command.
     */
    public static class Sync {
        public static final PolicyDescriptor DESCRIPTOR = PolicyDescriptor.valueOf("sync");

        private static final Function<Locale, ResourceBundle> SYNC_MSGS = l ->
                getBundle(defaultMessageBundleName(DESCRIPTOR), l);

        /**
         * The tags the sync policy offers, and the tags whose syncOptions property
         * updateAllTagsSyncOptions rewrites.
         */
        private static final ImmutableList<Tag> TAGS = ImmutableList.of(
                CommonTags.ALBUM_NAME,
                CommonTags.ALBUM_ARTIST,
                CommonTags.GENRE,
                CommonTags.COMPILATION,
                CommonTags.YEAR,
                CommonTags.TRACK_NUMBER,
                CommonTags.TRACK_NAME);

        /**
         * Options as the user sees them. Each is the inverse of a stored SyncOption: leaving
         * STRICT_CAPITALISATION unticked stores IGNORE_CAPITALISATION, and the same holds for
         * punctuation.
         */
        enum StrictSyncOption {
            STRICT_CAPITALISATION,
            STRICT_PUNCTUATION
        }

        static final List<PolicyInput.InputValue<Tag>> IV_TAGS = TAGS.stream()
                        .map(f -> PolicyInput.InputValue.withValueAndDescription(f, Tags.toFriendlyName(f)))
                        .collect(toList());

        static final List<PolicyInput.InputValue<StrictSyncOption>> IV_SYNC_OPTIONS =
                ImmutableList.of(
                        PolicyInput.InputValue.withValueAndDescription(StrictSyncOption.STRICT_CAPITALISATION, getDefaultLocaleString(SYNC_MSGS, "canonicalStrictCaps")),
                        PolicyInput.InputValue.withValueAndDescription(StrictSyncOption.STRICT_PUNCTUATION, getDefaultLocaleString(SYNC_MSGS, "canonicalStrictPunc")));

        /**
         * Has two inputs: the tags to sync, saved as tag.<name>.sync set to SYNCED or IGNORE, and
         * the strictness options, saved for every tag in TAGS. Every ticked tag is assessed. Its
         * configuration is set to SYNCED and, when the options input has a value, given an IGNORE
         * option for each strictness left unticked. Without such a value the configuration keeps
         * whatever sync options it already had.
         */
        public static PolicyDescription<TagCompliance> syncTags(MusicPolicyConfiguration configuration, List<Tag> canonical, boolean strictCaps, boolean strictPunc, Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {

            // Load policy inputs -------------------------------------------------

            return (PolicyDescription) PolicyDescription.builder(DESCRIPTOR, TagSyncPolicy.CATEGORY)
                        .addInput(tagMultiChoice("sync-tags", IV_TAGS, canonical,
                                "sync", TagPolicyConfiguration.LinkedReleaseSync.SYNCED.toString(),
                                TagPolicyConfiguration.LinkedReleaseSync.IGNORE.toString()))
                        .addInput(PolicyInput.MultiChoiceInput.builder("sync-options", Input.fromStringValueSplitter(",", StrictSyncOption::valueOf))
                                .values(IV_SYNC_OPTIONS)
                                .withLabel(getDefaultLocaleString(SYNC_MSGS, "canonicalSyncOptions"))
                                .withConfigUpdater(updateAllTagsSyncOptions("syncOptions"))
                                .withValueDescriber(v -> {
                                    // Maps each ticked option to its bundle text and joins them
                                    // with ". " and a final ".".
                                    String collect = StringUtils.joinWithLast(v.stream().map(so -> {
                                        if (so == StrictSyncOption.STRICT_CAPITALISATION)
                                            return getDefaultLocaleString(SYNC_MSGS, "canonicalStrictCapsDesc");
                                        else if (so == StrictSyncOption.STRICT_PUNCTUATION)
                                            return getDefaultLocaleString(SYNC_MSGS, "canonicalStrictPuncDesc");
                                        else return "";
                                    }), ". ", ".");
                                    return collect;
                                })
                                .currentValue(currentSyncOptionValues(strictCaps, strictPunc))
                                .build())

                        .executeWithAssessors(
                                (iTags, iSyncOptions) -> syncComplianceAssessor(iTags,
                                // assess every selected tag
                                tag -> true,
                                config -> {
                                    TagPolicyConfiguration newConfig = config.linkedReleaseSync(TagPolicyConfiguration.LinkedReleaseSync.SYNCED);
                                    return iSyncOptions.currentValue()
                                            .map(syncOptions -> {
                                                ImmutableSet.Builder<TagPolicyConfiguration.SyncOption> opts = ImmutableSet.builder();
                                                if (!syncOptions.contains(StrictSyncOption.STRICT_CAPITALISATION))
                                                    opts.add(TagPolicyConfiguration.SyncOption.IGNORE_CAPITALISATION);
                                                if (!syncOptions.contains(StrictSyncOption.STRICT_PUNCTUATION))
                                                    opts.add(TagPolicyConfiguration.SyncOption.IGNORE_PUNCTUATION);
                                                return newConfig.syncOptions(opts.build());
                                            })
                                            .orElseGet(() -> newConfig);
                                            },
                                        configuration, regexRuleScriptSupplier,
                                        SYNC_MSGS.apply(Internationalisation.CURRENT_LOCALE))
                                , Sync::chooseOneResponseForEachAffectedStorageNode)
                        .allowAutomation(
                                ImmutableMap.of(MANUAL, ComplianceRemediationStrategy.noRemediation(), AUTOMATIC, ComplianceRemediationStrategy.executeResponses()),
                                configuration
                        )
                        .build();
        }

        /**
         * Walks aggregated responses depth-first and returns only responses that carry affected
         * storage nodes. Aggregates are recursed into and never returned themselves, and any other
         * response is dropped.
         */
        private static Stream<Response.WithAffectedStorageNodes> findResponsesWithAffectedStorageNodes(Response resp) {
            if (resp instanceof AggregatedResponse) {
                Iterable<? extends Response> childResps = ((AggregatedResponse) resp).getResponses();
                return StreamSupport.stream(childResps.spliterator(), false).flatMap(Sync::findResponsesWithAffectedStorageNodes);
            }

            if (resp instanceof Response.WithAffectedStorageNodes)
                return Stream.of((Response.WithAffectedStorageNodes) resp);

            return Stream.empty();
        }

        /**
         * Builds the pipeline tag source once per call and shares it across the evaluators of all
         * tags. For each current tag passing toAssess, it takes that tag's parsed configuration,
         * or TagPolicyConfiguration.of(tag) when there is none, lets configCreator adjust it, and
         * wraps a SyncToLinkedReleasesPolicyCommand in an assessor. An absent input value gives an
         * empty list.
         */
        static List<? extends ComplianceAssessor<TagCompliance>> syncComplianceAssessor(
                PolicyInput.MultiChoiceInput.Impl<Tag> iTags, // only pass selected tags in here for assessment
                Predicate<Tag> toAssess,
                Function<TagPolicyConfiguration, TagPolicyConfiguration> configCreator,
                MusicPolicyConfiguration config,
                Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier,
                ResourceBundle bundle) {

            com.google.common.base.Function<? super Platform, PipelineTagSource> ts = constructPipelineTagSource(config, regexRuleScriptSupplier);

            return iTags.currentValue()
                .map(selectedTags ->
                        selectedTags.stream()
                                .filter(toAssess)
                                .map(tag -> {
                                    // findAny returns one match even when the parsed configuration
                                    // lists the same tag more than once.
                                    TagPolicyConfiguration currentTagPolicyConfig = configCreator.apply(TagPolicyConfigurationParser.getTagPolicyConfiguration(config)
                                            .stream()
                                            .filter(tpc -> tpc.tag.equals(tag))
                                            .findAny()
                                            .orElse(TagPolicyConfiguration.of(tag)));
                                    Function<SyncAssessmentInput, TagCompliance> correctnessFunc = CorrectnessEvaluators.newEvaluator(currentTagPolicyConfig, ts);
                                    SyncToLinkedReleasesPolicyCommand cmd = new SyncToLinkedReleasesPolicyCommand(tag, correctnessFunc, bundle);
                                    return new TextualPolicyCommandComplianceAssessor(cmd);
                                })
                                .collect(toList())
                ).orElseGet(ImmutableList::of);
        }

        /**
         * Returns a per-platform factory that rebuilds the transformer chain from cmds on each
         * call. Each tag's commands are sorted by PolicyCommands.SORT_BY_ORDERING and chained onto
         * that tag's source key in that order, through the creator chosen for the tag.
         */
        private static Function<? super Platform, PipelineTagSource> constructPipelineTagSource(Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> cmds) {
            return new Function<Platform, PipelineTagSource>() {
                @Override
                 public PipelineTagSource apply(final Platform platform) {
                     IndividualTagResultTransformer individualTagTransformer = PipelineTagSource.transformIndividualTags();

                     Collection<Map.Entry<Tag, Collection<TextualPolicyCommand<? extends TagCompliance>>>> entries = cmds.asMap().entrySet();

                     for (Map.Entry<Tag, Collection<TextualPolicyCommand<? extends TagCompliance>>> entry : entries) {
                         Tag tag = entry.getKey();
                         // TRACK_NAME uses the track-aware creator from
                         // TAG_RESULT_TRANSFORMER_LOOKUP. Every other tag gets a plain string
                         // creator keyed by TagSourceKeys.forStringTag.
                         TagResultTransformerCreator tagResultTransformerCreator = Optional.<TagResultTransformerCreator>ofNullable(TAG_RESULT_TRANSFORMER_LOOKUP.get(tag))
                                 .orElse(new StringTagResultTransformerCreator(TagSourceKeys.forStringTag(tag)));
                         // sortedCopy leaves the multimap's own lists in their registration order.
                         List<TextualPolicyCommand<? extends TagCompliance>> sortedPolicyCmds = PolicyCommands.SORT_BY_ORDERING.sortedCopy(entry.getValue());
                         for (TextualPolicyCommand<? extends TagCompliance> textualPolicyCommand : sortedPolicyCmds) {
                             // Each call returns the transformer to build on next, so the result
                             // is reassigned and all of a tag's commands accumulate on one chain.
                             individualTagTransformer = individualTagTransformer.transform(tagResultTransformerCreator.tagSourceKey(),
                                     tagResultTransformerCreator.transformer(textualPolicyCommand.asFunction()));
                         }
                     }

                     // The lookup service is reached through a supplier, and the accumulated tag
                     // transformers are applied on top of that source.
                     return PipelineTagSource.sourcedFrom(() -> new LookupServiceTagSource(platform.getLookupService()), platform)
                             .withTransformer(individualTagTransformer);
                 }
             };
        }

        /**
         * Collects every family's commands into one multimap with hash keys and list values, then
         * turns it into a platform-to-tag-source function. The registration order below fixes the
         * order within each tag's list, but the private overload re-sorts each list before
         * building transformers.
         */
        public static com.google.common.base.Function<? super Platform, PipelineTagSource> constructPipelineTagSource(MusicPolicyConfiguration config, Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {

            Multimap<Tag, TextualPolicyCommand<? extends TagCompliance>> storedCmds = MultimapBuilder.hashKeys().arrayListValues().build();

            // This is where the individual policies are called, and their associated commands collected

            TrackNumberPadding.populateCommands(config, storedCmds);
            TrackArtist.populateCommands(config, storedCmds);

            GenreConsolidation.populateCommands(config, storedCmds);

            CanonicalArtist.populateCommands(config, storedCmds);

            CaseRules.populateCommands(config, storedCmds);

            RegexRules.populateCommands(config, storedCmds, regexRuleScriptSupplier);

            // Adapts the java.util.function result to Guava's Function with a method reference. No
            // tag source is built until a platform is supplied.
            com.google.common.base.Function<? super Platform, PipelineTagSource> ts = constructPipelineTagSource(storedCmds)::apply;
            return ts;
        }

        /**
         * Only TRACK_NAME has a special creator. Its string transformer is applied to each track's
         * title under the tracks key rather than to a plain string tag.
         */
        private static final Map<Tag, TagResultTransformerCreator<?>> TAG_RESULT_TRANSFORMER_LOOKUP = ImmutableMap.<Tag, TagResultTransformerCreator<?>>of(
                CommonTags.TRACK_NAME, new TracksTagResultTransformerCreator(new StringTagResultTransformerCreator(TagSourceKeys.forStringTag(CommonTags.TRACK_NAME)))
        );

        /**
         * Pairs the source key that a transformer is registered under with a factory that adapts a
         * command's string function to that key's value type.
         */
        private static interface TagResultTransformerCreator<T> {
             public TagSourceKey<T> tagSourceKey();
             public TagResultTransformer<T> transformer(Function<FunctionExecutionContext<String>, Collection<String>> function);
        }

        /**
         * For string-valued tags: the command function is used directly as a generic string
         * transformer.
         */
        static class StringTagResultTransformerCreator implements TagResultTransformerCreator<String> {
            private final TagSourceKey<String> tagSourceKey;

            public StringTagResultTransformerCreator(TagSourceKey<String> tagSourceKey) {
                this.tagSourceKey = tagSourceKey;
            }

            public TagSourceKey<String> tagSourceKey() {
                return tagSourceKey;
            }

            public TagResultTransformer<String> transformer(Function<FunctionExecutionContext<String>, Collection<String>> function) {
                return new GenericTagResultTransformer<String>(function::apply);
            }
        }

        /**
         * Registers under TagSourceKeys.tracks() instead of a per-tag string key, delegating the
         * string handling to the wrapped creator.
         */
        static class TracksTagResultTransformerCreator implements TagResultTransformerCreator<Iterable<TagSourceTrack>> {

            StringTagResultTransformerCreator wrapped;

            public TracksTagResultTransformerCreator(StringTagResultTransformerCreator wrapped) {
                this.wrapped = wrapped;
            }

            public TagSourceKey<Iterable<TagSourceTrack>> tagSourceKey() {
                return TagSourceKeys.tracks();
            }

            public TagResultTransformer<Iterable<TagSourceTrack>> transformer(final Function<FunctionExecutionContext<String>, Collection<String>> function) {
                // applies the string transformer to each track's title
                Function<FunctionExecutionContext<TagSourceTrack>, Option<TagSourceTrack>> transformerFunction = new Function<FunctionExecutionContext<TagSourceTrack>, Option<TagSourceTrack>>() {
                    @Override
                    public Option<TagSourceTrack> apply(FunctionExecutionContext<TagSourceTrack> input) {
                        com.google.common.base.Optional<String> trackTitle = input.initialValue.title();
                        ImmutableTagSourceTrack immutable = TagSourceTracks.immutable(input.initialValue);
                        // A track without a title passes through unchanged, as an immutable copy.
                        if (trackTitle.isPresent()) {
                            // Only the first string the transformer returns is used, and an empty
                            // result keeps the original title.
                            com.google.common.base.Optional<String> apply = com.talvolor.google.collections.Iterables.headOptional(
                                    wrapped.transformer(function)
                                            .apply(new FunctionExecutionContext<String>(trackTitle.get(), input.context, input.platform)));

                            if (apply.isPresent())
                                immutable = immutable.withTitle(apply.get());
                        }
                        // Every path returns some track, so a command never removes a track from
                        // the result.
                        return Option.<TagSourceTrack>some(immutable);
                    }
                };

                return new TrackTagResultTransformer(context -> transformerFunction.apply((FunctionExecutionContext<TagSourceTrack>) context));
            }
        }

        /**
         * Turns the two stored booleans into the list of ticked options; both false gives an empty
         * list.
         */
        private static List<StrictSyncOption> currentSyncOptionValues(boolean strictCaps, boolean strictPunc) {
            ImmutableList.Builder<StrictSyncOption> builder = ImmutableList.builder();
            if (strictCaps) builder.add(StrictSyncOption.STRICT_CAPITALISATION);
            if (strictPunc) builder.add(StrictSyncOption.STRICT_PUNCTUATION);
            return builder.build();
        }

        /**
         * Writes tag.<name>.<key> for every tag in TAGS, not only the synced ones, as a comma list
         * of the IGNORE options left unticked. With only STRICT_PUNCTUATION ticked the value is
         * IGNORE_CAPITALISATION, and with both ticked it is an empty string. An absent value
         * leaves the configuration unchanged.
         */
        private static PolicyInput.Input.ConfigUpdater<List<StrictSyncOption>> updateAllTagsSyncOptions(String key) {
            return optValue -> mpc -> optValue.map(value -> {
                MusicPolicyConfiguration working = mpc;
                for (Tag tag : TAGS) {

                    ImmutableList.Builder<TagPolicyConfiguration.SyncOption> builder = ImmutableList.builder();
                    if (!value.contains(StrictSyncOption.STRICT_CAPITALISATION)) builder.add(TagPolicyConfiguration.SyncOption.IGNORE_CAPITALISATION);
                    if (!value.contains(StrictSyncOption.STRICT_PUNCTUATION)) builder.add(TagPolicyConfiguration.SyncOption.IGNORE_PUNCTUATION);

                    working = working.updateProperty(tagPrefix(tag) + "." + key,
                            Joiner.on(",").join(builder.build().stream().map(Enum::name).collect(toList())));
                }
                return working;
            }).orElse(mpc);
        }

        /**
         * When the compliance reports affected nodes, this keeps node-bearing responses in which
         * every affected node satisfies contains for some non-compliant node. It orders them by
         * probability, highest first, keeps the first per distinct affected-node value, and wraps
         * them in one AggregatedResponse with a constant cost of 1. An empty candidate list still
         * yields one empty aggregate, and without affected nodes the highest-score chooser
         * decides.
         */
        static Stream<Response> chooseOneResponseForEachAffectedStorageNode(TagCompliance tc, Stream<Response> resps) {
            // respond to all responses potentially fixing each affected storage node

            Optional<? extends Iterable<? extends StorageNode>> optAffectedStorageNodes = tc.getAffectedStorageNodes();

            if (optAffectedStorageNodes.isPresent()) {
                // keep only responses whose affected nodes are all among the non-compliant nodes

                Collection<? extends StorageNode> nonCompliantSns = ImmutableList.copyOf(optAffectedStorageNodes.get());

                // A stateful predicate that passes only the first response seen for each
                // affected-node value. It is created per call and applied after the sort, so the
                // highest-probability response for each node set wins.
                java.util.function.Predicate<Response.WithAffectedStorageNodes> distinctByAffectedSns = Streams.distinctByProperty(Response.WithAffectedStorageNodes::getAffectedStorageNodes);

                return resps.flatMap(Sync::findResponsesWithAffectedStorageNodes)
                        .filter(candidateResp -> candidateResp.getAffectedStorageNodes().forAll(respAffected -> nonCompliantSns.stream().anyMatch(respAffected::contains)))
                        // order by scores
                        .sorted(Comparator.comparingDouble(ResponseInformation::getProbability).reversed())
                        // for the same nodes take highest scoring
                        .filter(distinctByAffectedSns::test)
                        .collect(Collectors.collectingAndThen(Collectors.toList(), list -> Stream.of(AggregatedResponse.builderOf(list).allowNonSerializable().withCostCalculator(exec -> 1).<Response>build())));
            }

            return RemediatingResponseChooser.HIGHEST_SCORE.apply(tc, resps);

        }

    }

}
