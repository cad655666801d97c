/*
 * Builds the policy descriptions for the tag-sync category. Each nested class turns current
 * settings into a description with a title, summary, typed inputs and value describers that
 * produce human-readable text. Many inputs also carry a config updater or delete op that writes
 * properties back into a MusicPolicyConfiguration. Per-tag properties share the key form
 * "tag.<lowercase tag name>.<setting>" from tagPrefix. Updaters pass the configuration through
 * successive updateProperty calls, keeping each returned value.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.PolicyInput;
import com.talvolor.bliss.music.policy.PolicyInput.InputValue;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.LinkedReleaseSync;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.SyncOption;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.talvolor.util.StringUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import scala.collection.JavaConversions;

import static com.talvolor.bliss.music.policy.tagsync.PolicyDescriptionMsgs.*;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class PolicyDescriptions {
    /**
     * Builds a multi-choice tag input whose raw value is split on "," and parsed with Tag.valueOf.
     * With a selection present, the updater writes selectedVal under tagPrefix(tag) + "." + config
     * for each chosen tag and unselectedVal for each option left out. For example, with options
     * GENRE and YEAR, GENRE chosen and config "required", tag.genre.required gets selectedVal and
     * tag.year.required gets unselectedVal. The describer joins the tag names with ", " and a
     * final " and ".
     */
    private static PolicyInput.MultiChoiceInput.Impl<Tag> tagMultiChoice(String key, List<PolicyInput.InputValue<Tag>> options, Collection<Tag> selected, String config, String selectedVal, String unselectedVal) {
        return PolicyInput.MultiChoiceInput.builder(key, PolicyInput.Input.fromStringValueSplitter(",", Tag::valueOf))
                .values(options)
                .withConfigUpdater(optTags -> optTags.<Function<MusicPolicyConfiguration, MusicPolicyConfiguration>>map((List<Tag> tags) -> {
                    // The unselected set is a lazy FluentIterable over the options, so it is
                    // evaluated each time the returned function runs. Chosen tags that are not
                    // among the options still get selectedVal but never unselectedVal.
                    FluentIterable<Tag> unselected = FluentIterable.from(options)
                            .transform(PolicyInput.InputValue::getValue)
                            .filter(t -> !tags.contains(t));
                    // The loop reassigns mpc with each updateProperty result; discarding the
                    // return value would lose the write.
                    return mpc -> {
                        for(Tag tag : tags)
                            mpc = mpc.updateProperty(tagPrefix(tag) + "." + config, selectedVal);
                        for(Tag tag : unselected)
                            mpc = mpc.updateProperty(tagPrefix(tag) + "." + config, unselectedVal);
                        return mpc;
                    };
                }).orElse(Function.identity()))
                .withValueDescriber(v -> StringUtils.joinWithLast(v.stream().map(Tag::name), ", ", " and "))
                .currentValue(ImmutableList.copyOf(selected))
                .build();
    }

    /**
     * For a tag whose name() is "TRACK_NUMBER", this yields "tag.track_number". The per-tag inputs
     * in this class append "." plus a setting name to it.
     */
    public static String tagPrefix(Tag tag) {
        return "tag." + tag.name().toLowerCase();
    }

    public static class RegexRules {
        /**
         * Produces exactly one description for the script, with one boolean input per tag the
         * script applies to, in the iteration order of appliesTo.
         */
        public static Iterable<PolicyDescription> rule(RegexTagRuleScript script,
                                                       Collection<Tag> selected,
                                                       RegexRuleScript.Option option) {
            PolicyDescription.NoInputBuilder noInputBuilder = PolicyDescription
                    .builder(script.ruleName(), TagSyncPolicy.CATEGORY)
                    .withTitle(regexRuleTitle(script.friendlyName()))
                    .withSummary(regexRuleSummary(script.ruleComment()));

            //
            //  A tag input for each targeted tag
            //
            Collection<Tag> appliesTo = JavaConversions.asJavaCollection(script.appliesTo());
            PolicyDescription.UntypedBuilder<?> uBuilder = null;
            // The first input turns the NoInputBuilder into an UntypedBuilder. That is why the
            // first tag is added separately and the remaining tags are appended in the loop.
            if (!appliesTo.isEmpty()) {
                uBuilder = noInputBuilder.addInputUntyped(tagInput(script, selected, option, appliesTo.iterator().next()));
                List<Tag> tail = appliesTo.stream().skip(1).collect(Collectors.toList());
                for(Tag tag : tail) {
                    uBuilder = uBuilder.addInputUntyped(tagInput(script, selected, option, tag));
                }
            }

            PolicyDescription desc = null;
            // When the script targets no tags, no inputs are added and the description is built
            // without a value describer.
            if (uBuilder != null) {
                // The describer drops inputs whose description is absent and passes the remaining
                // texts, in input order, with the script's friendly name.
                desc = uBuilder.withValueDescriber(optDescs -> regexRuleDesc(optDescs.stream()
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList()), script.friendlyName())
                ).build();
            } else {
                desc = noInputBuilder.build();
            }

            return ImmutableList.of(desc);
        }

        /**
         * The key is tagPrefix(tag) + "." + ruleName, checked when the tag is in selected. The
         * updater maps true to the option's name and false to an empty string under that same key.
         * The describer labels the value with the tag's enum name.
         */
        private static PolicyInput.BooleanInput.Impl tagInput(RegexTagRuleScript script, Collection<Tag> selected, RegexRuleScript.Option option, Tag tag) {
            return PolicyInput.BooleanInput.builder(tagPrefix(tag) + "." + script.ruleName(), Tags.toFriendlyName(tag))
                    .currentValue(selected.contains(tag))
                    .withConfigUpdater(PolicyInput.ConfigUpdaters.booleanConfigUpdaterOrRemover(tagPrefix(tag)
                            + "." + script.ruleName(), b -> b ? option.name : ""))
                    .withValueDescriber(PolicyInput.ValueDescribers.booleanValueDescriber(tag.name()))
                    .build();
        }
    }

    public static class TrackArtist {
        /**
         * Has two inputs. The visible boolean reports moveFeaturing. The hidden string pins
         * trackArtistsPerAlbum to "enforceOne", and deleting the policy sets it to "allowVarying".
         * The combined description uses only the first input's text, defaulting to empty; the
         * hidden input's value is ignored there.
         */
        public static Iterable<PolicyDescription> enforce(boolean moveFeaturing) {
            return ImmutableList.of(PolicyDescription.builder("trackArtistsPerAlbum", TagSyncPolicy.CATEGORY)
                    .withTitle(trackArtistConsolidationTitle())
                    .withSummary(trackArtistConsolidationSummary())
                    .withHelp(trackArtistConsolidationHelp())
                    .addInput(PolicyInput.BooleanInput.builder("moveFeaturing", trackArtistConsolidationMoveFeaturing())
                            .currentValueEmptyIfFalse(moveFeaturing)
                            .withHelpText(trackArtistConsolidationMoveFeaturingHelp())
                            .withValueDescriber(PolicyInput.ValueDescribers.booleanValueDescriber(trackArtistConsolidationMoveFeaturingDesc(), ""))
                            .build())
                    .addInput(PolicyInput.StringInput.builder("trackArtistsPerAlbum")
                            .currentValue("enforceOne")
                            .isHidden(true)
                            .withDeleteOp(PolicyInput.DeleteOps.updateToValue("allowVarying"))
                            .build()
                    )
                    .withValueDescriber((i1, i2) -> trackArtistConsolidationDesc(i1.describeValue().orElse("")))
                    .build());
        }
    }

    public static class CanonicalArtist {
        /**
         * A single hidden input holds enforceStandardArtist as "true", and deleting the policy
         * writes "false". The description text goes straight to the builder instead of through a
         * value describer.
         */
        public static Iterable<PolicyDescription> policyDescription() {
            return ImmutableList.of(PolicyDescription.builder("enforceStandardArtist", canonicalArtistDesc(), TagSyncPolicy.CATEGORY)
                    .withTitle(canonicalArtistTitle())
                    .withSummary(canonicalArtistSummary())
                    .withHelp(canonicalArtistHelp())
                    .addInput(PolicyInput.StringInput.builder("enforceStandardArtist")
                            .currentValue("true")
                            .isHidden(true)
                            .withDeleteOp(PolicyInput.DeleteOps.updateToValue("false"))
                            .build())
                    .build());
        }
    }

    public static class GenreConsolidation {
        /**
         * Every known genre becomes an option whose value and description are the same string. The
         * current values are passed through as the selection. A hidden boolean fixes
         * allowableGenresEnabled at true. The describer converts the chosen values to an array for
         * the message.
         */
        public static Iterable<PolicyDescription> consolidateGenres(List<String> currentValues,
                                                                    List<String> allValues) {
            return ImmutableList.of(PolicyDescription.builder("allowableGenres", TagSyncPolicy.CATEGORY)
                    .withTitle(allowGenresTitle())
                    .withSummary(allowGenresSummary())
                    .addInput(PolicyInput.MultiStringInput.builder("allowableGenres")
                            .currentValue(currentValues)
                            .values(allValues.stream()
                                    .map(v -> PolicyInput.InputValue.withValueAndDescription(v, v))
                                    .collect(Collectors.toList()))
                            .withHelpText(allowGenresHelp())
                            .withPlaceholder(allowGenresPlaceholder())
                            .withValueDescriber(v -> allowGenresDesc(Iterables.toArray(v, String.class)))
                            .build())
                    .addInput(PolicyInput.BooleanInput.builder("allowableGenresEnabled", "")
                            .currentValue(true)
                            .isHidden(true)
                            .build())
                    .build());
        }
    }

    public static class TrackNumberPadding {
        /**
         * These are the three selectable padding modes. The describer in pad maps each of these
         * value strings to its own message.
         */
        private static final List<PolicyInput.InputValue<String>> IV_TRACK_NUMBER_FORMATS = ImmutableList.of(
                PolicyInput.InputValue.withValueAndDescription(
                        "auto",
                        "Determined by number of tracks in album"
                ),
                PolicyInput.InputValue.withValueAndDescription(
                        "two",
                        "Two digits"
                ),
                PolicyInput.InputValue.withValueAndDescription(
                        "three",
                        "Three digits"
                )
        );

        /**
         * The delete op writes "ignore", a value that is not among the three listed options. The
         * combined describer takes the format input's description with get(), so that description
         * must be present. The auto-fix text falls back to empty.
         */
        public static Iterable<PolicyDescription> pad(String currentVal, boolean automateFix) {
            return ImmutableList.of(PolicyDescription.builder("track-padding", TagSyncPolicy.CATEGORY)
                    .withTitle(trackNumberPaddingTitle())
                    .withSummary(trackNumberPaddingSummary())
                    .addInput(PolicyInput.ListInput.builder("trackNumberFormat")
                            .currentValue(currentVal)
                            .values(IV_TRACK_NUMBER_FORMATS)
                            .withValueDescriber(PolicyInput.ValueDescribers.valueDescriber(ImmutableMap.of(
                                    "auto", trackNumberPaddingAlbumSizeDependentDesc(),
                                    "two", trackNumberPaddingExpectedSizeDesc(2),
                                    "three", trackNumberPaddingExpectedSizeDesc(3)
                            )))
                            .withHelpText(trackNumberPaddingHelp())
                            .withDeleteOp(PolicyInput.DeleteOps.updateToValue("ignore"))
                            .build())
                    .addInput(PolicyInput.BooleanInput.builder("trackNumberFormatChangeAutomatically", trackNumberPaddingAuto())
                            .currentValueEmptyIfFalse(automateFix)
                            .withValueDescriber(PolicyInput.ValueDescribers.booleanValueDescriber(
                                    trackNumberPaddingAutoDesc(), ""))
                            .build())
                    .withValueDescriber((i1, i2) -> trackNumberPaddingDesc(i1.describeValue().get(), i2.describeValue().orElse("")))
                    .build());
        }
    }

    static class CaseRules {
        /**
         * This map is declared before IV_CAPITALISATION_RULES because static fields initialise in
         * textual order and that list reads from this map.
         */
        final static Map<CapitalisationRule, String> FRIENDLY_CAPITALISATION_RULE_NAMES = ImmutableMap.<CapitalisationRule, String>builder()
                .put(CapitalisationRule.IGNORE, "Ignore")
                .put(CapitalisationRule.LOWER, "Lower case")
                .put(CapitalisationRule.SENTENCE, "Sentence case")
                .put(CapitalisationRule.TITLE, "Title case")
                .put(CapitalisationRule.TITLE_EXCEPT_CLOSED_CLASS, "Title case (except for closed class words)")
                .put(CapitalisationRule.UPPER, "Upper case")
                .build();

        /**
         * Joins a rule name and a tag name inside one describer string, which caseRules splits
         * apart again. This relies on neither enum name containing "|".
         */
        private static final String VALUE_DESCRIBER_DELIM = "|";

        /**
         * The options follow the declaration order of CapitalisationRule's values(), not the
         * insertion order of the friendly-name map.
         */
        static final List<InputValue<CapitalisationRule>> IV_CAPITALISATION_RULES = Arrays
                .stream(CapitalisationRule.values())
                .map(cr -> InputValue.withValueAndDescription(cr, FRIENDLY_CAPITALISATION_RULE_NAMES.get(cr)))
                .collect(Collectors.toList());

        /**
         * The key is tagPrefix(tag) + ".capitalisation", and the raw value is parsed with
         * CapitalisationRule.valueOf. The describer encodes the pair as, for example,
         * "TITLE|GENRE". withValueForDescribe filters out IGNORE, so an ignored tag yields no
         * description. Deleting the policy resets the value to IGNORE.
         */
        private static PolicyInput.ListInput<CapitalisationRule> tagInput(CapitalisationRule caseRule, Tag tag) {
            return PolicyInput.ListInput.builder(tagPrefix(tag) + "." + "capitalisation", CapitalisationRule::valueOf)
                    .values(IV_CAPITALISATION_RULES)
                    .currentValue(caseRule)
                    .withLabel(Tags.toFriendlyName(tag))
                    .withValueDescriber(cr -> cr.name() + VALUE_DESCRIBER_DELIM + tag.name())
                    .withValueForDescribe(cv -> cv.filter(cr -> cr != CapitalisationRule.IGNORE))
                    .withDeleteOp(PolicyInput.DeleteOps.updateToValue(CapitalisationRule.IGNORE))
                    .build();
        }

        /**
         * Creates one capitalisation input for each tag in CommonTags.allAlphabetic. Any tag
         * missing from settings defaults to IGNORE.
         */
        public static Iterable<PolicyDescription> caseRules(Map<Tag, CapitalisationRule> settings) {
            PolicyDescription.NoInputBuilder noInputBuilder = PolicyDescription
                    .builder("caserules", TagSyncPolicy.CATEGORY)
                    .withTitle(caseRuleTitle())
                    .withSummary(caseRuleSummary());

            Iterable<Tag> appliesTo = CommonTags.allAlphabetic;

            // The reduce starts from noInputBuilder and adds the inputs one by one. The stream is
            // sequential, so the combiner that returns its first argument is never used to merge
            // partial results.
            PolicyDescription.UntypedBuilder<?> builder = StreamSupport.stream(appliesTo.spliterator(), false)
                    .map(tag -> tagInput(Optional.ofNullable(settings.get(tag)).orElse(CapitalisationRule.IGNORE), tag))
                    .<PolicyDescription.UntypedBuilder<PolicyDescription.NoInputBuilder>>reduce(noInputBuilder, (b, i) -> b.addInputUntyped(i), (b, i) -> b);

            PolicyDescription desc = null;
            // Decodes each present "RULE|TAG" string back into a LinkedListMultimap from rule to
            // tags, keeping encounter order. For example, "TITLE|GENRE" splits into ["TITLE",
            // "GENRE"] and becomes an entry TITLE -> GENRE. IGNORE tags have already been dropped.
            desc = builder.withValueDescriber((List<Optional<String>> values) -> {
                LinkedListMultimap<CapitalisationRule, Tag> m = values.stream()
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .map(cv -> Splitter.on(VALUE_DESCRIBER_DELIM).splitToList(cv))
                        .reduce(LinkedListMultimap.<CapitalisationRule, Tag>create(), (map, pair) -> {
                    map.put(CapitalisationRule.valueOf(pair.get(0)), Tag.valueOf(pair.get(1)));
                    return map;
                }, (map, map2) -> map);

                return caseRuleDesc(m);
            }).build();

            return ImmutableList.of(desc);
        }
    }

    static class Missing {
        /**
         * Lists the tags offered by the missing-tags choice. The autopopulate updater writes to
         * this same list.
         */
        public static List<Tag> POSSIBLE_FIELDS = ImmutableList.of(
                CommonTags.GENRE,
                CommonTags.YEAR,
                CommonTags.DISC_NUMBER,
                CommonTags.TRACK_NAME,
                CommonTags.TRACK_NUMBER
        );

        /**
         * Declared after POSSIBLE_FIELDS so that list is already initialised when this stream
         * reads it. Each option is described by the tag's friendly name.
         */
        static final List<PolicyInput.InputValue<Tag>> IV_TAGS = POSSIBLE_FIELDS.stream()
                .map(f -> PolicyInput.InputValue.withValueAndDescription(f, Tags.toFriendlyName(f)))
                .collect(Collectors.toList());

        /**
         * The multi-choice input writes "true" or "false" under tag.<name>.required for each of
         * the five fields. The autopopulate boolean controls a separate per-tag property.
         */
        public static List<PolicyDescription> missing(Set<Tag> selected, boolean autopopulate) {
            PolicyDescription desc = PolicyDescription.builder("missing", TagSyncPolicy.CATEGORY)
                    .withTitle(PolicyDescriptionMsgs.requiredTitle())
                    .withSummary(PolicyDescriptionMsgs.requiredSummary())
                    .withHelp(PolicyDescriptionMsgs.requiredHelp())
                    .addInput(PolicyDescriptions.tagMultiChoice("missing-tags", Missing.IV_TAGS, selected, "required", TRUE.toString(), FALSE.toString()))
                    .addInput(PolicyInput.BooleanInput.builder("autopopulate", PolicyDescriptionMsgs.requiredAuto())
                            .currentValue(autopopulate)
                            .withConfigUpdater(optEnabled -> {
                                // Writes one shared flag to tag.<name>.autopopulate for every tag
                                // in POSSIBLE_FIELDS. Unlike tagMultiChoice, an absent value is
                                // not a no-op: it writes "false" to all of them.
                                return cmd -> {
                                    for(Tag tag : Missing.POSSIBLE_FIELDS)
                                        cmd = cmd.updateProperty(tagPrefix(tag) + "." + "autopopulate", optEnabled.orElse(false).toString());
                                    return cmd;
                                };
                            })
                            .withValueDescriber(PolicyInput.ValueDescribers.booleanValueDescriber(PolicyDescriptionMsgs.requiredAutoDesc(), ""))
                            .build())
                    .withValueDescriber((i1, i2) -> PolicyDescriptionMsgs.requiredDesc(i1.describeValue().orElse(""), i2.describeValue()))
                    .build();
            return ImmutableList.of(desc);
        }
    }

    static class Sync {
        /**
         * These tags serve two purposes: they are the choices for sync-tags, and they are the tags
         * whose syncOptions property updateAllTagsSyncOptions rewrites.
         */
        private static final ImmutableList<Tag> TAGS = ImmutableList.of(
                CommonTags.ALBUM_NAME,
                CommonTags.ALBUM_ARTIST,
                CommonTags.GENRE,
                CommonTags.COMPILATION,
                CommonTags.YEAR,
                CommonTags.TRACK_NUMBER,
                CommonTags.TRACK_NAME
        );

        static final List<PolicyInput.InputValue<Tag>> IV_TAGS = Sync.TAGS.stream()
                .map(f -> PolicyInput.InputValue.withValueAndDescription(f, Tags.toFriendlyName(f)))
                .collect(Collectors.toList());

        /**
         * These are the only two sync options offered, each labelled with its message.
         */
        static final List<PolicyInput.InputValue<SyncOption>> IV_SYNC_OPTIONS = ImmutableList.of(
                PolicyInput.InputValue.withValueAndDescription(SyncOption.IGNORE_CAPITALISATION, canonicalStrictCaps()),
                PolicyInput.InputValue.withValueAndDescription(SyncOption.IGNORE_PUNCTUATION, canonicalStrictPunc())
        );

        /**
         * Unlike the other builders here, this returns a single description rather than a list.
         * sync-tags writes LinkedReleaseSync.SYNCED or IGNORE via toString() under
         * tag.<name>.sync. sync-options is parsed from a comma-separated list of SyncOption names.
         */
        public static PolicyDescription syncTags(List<Tag> canonical, boolean strictCaps, boolean strictPunc) {
            return PolicyDescription.builder("sync", TagSyncPolicy.CATEGORY)
                    .withTitle(canonicalTitle())
                    .withSummary(canonicalSummary())
                    .withHelp(canonicalHelp())
                    .addInput(PolicyDescriptions.tagMultiChoice("sync-tags", IV_TAGS, canonical, "sync", LinkedReleaseSync.SYNCED.toString(), LinkedReleaseSync.IGNORE.toString()))
                    .addInput(PolicyInput.MultiChoiceInput.builder("sync-options", PolicyInput.Input.fromStringValueSplitter(",", SyncOption::valueOf))
                            .values(IV_SYNC_OPTIONS)
                            .withLabel(canonicalSyncOptions())
                            .withConfigUpdater(Sync.updateAllTagsSyncOptions("syncOptions"))
                            .withValueDescriber(v -> StringUtils.joinWithLast(v.stream().map(so -> {
                                // Each chosen option maps to its message, and any other option
                                // maps to an empty string. The texts are joined with ". " as the
                                // separator and "." as the last separator.
                                if (so == SyncOption.IGNORE_CAPITALISATION)
                                    return canonicalStrictCapsDesc();
                                else if (so == SyncOption.IGNORE_PUNCTUATION)
                                    return canonicalStrictPuncDesc();
                                else return "";
                            }), ". ", "."))
                            .currentValue(Sync.currentSyncOptionValues(strictCaps, strictPunc))
                            .build())
                    .withValueDescriber((i1, i2) -> PolicyDescriptionMsgs.canonicalDesc(i1.describeValue().orElse(""), i2.describeValue().orElse("")))
                    .build();
        }

        /**
         * Converts the two flags into the initial selection. For example, strictCaps true and
         * strictPunc false gives [IGNORE_CAPITALISATION]; both false gives an empty list.
         */
        private static List<SyncOption> currentSyncOptionValues(boolean strictCaps, boolean strictPunc) {
            ImmutableList.Builder<SyncOption> builder = ImmutableList.builder();
            if (strictCaps) builder.add(SyncOption.IGNORE_CAPITALISATION);
            if (strictPunc) builder.add(SyncOption.IGNORE_PUNCTUATION);
            return builder.build();
        }

        /**
         * Stores the complement of the selection. For each tag in TAGS, the property
         * tag.<name>.<key> gets the comma-joined names of the options that were not chosen. For
         * example, choosing [IGNORE_CAPITALISATION] writes "IGNORE_PUNCTUATION", choosing both
         * writes an empty string, and choosing none writes
         * "IGNORE_CAPITALISATION,IGNORE_PUNCTUATION".
         */
        private static PolicyInput.Input.ConfigUpdater<List<SyncOption>> updateAllTagsSyncOptions(String key) {
            return optValue -> {
                // The Optional is examined inside the returned function, so an absent value
                // returns mpc unchanged each time the function is applied.
                return mpc -> optValue.map((List<SyncOption> value) -> {
                    MusicPolicyConfiguration working = mpc;
                    for(Tag tag : TAGS) {
                        // The list is rebuilt for each tag but holds the same contents every time,
                        // so all seven tags receive the same string.
                        ImmutableList.Builder<SyncOption> builder = ImmutableList.builder();
                        if (!value.contains(SyncOption.IGNORE_CAPITALISATION)) builder.add(SyncOption.IGNORE_CAPITALISATION);
                        if (!value.contains(SyncOption.IGNORE_PUNCTUATION)) builder.add(SyncOption.IGNORE_PUNCTUATION);

                        working = working.updateProperty(tagPrefix(tag) + "." + key, Joiner.on(",")
                                .join(builder.build().stream().map(Enum::name)
                                        .collect(Collectors.toList())));
                    }
                    return working;
                }).orElse(mpc);
            };
        }
    }
}
