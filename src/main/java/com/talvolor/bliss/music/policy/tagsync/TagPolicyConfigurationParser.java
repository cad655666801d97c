/*
 * Turns a music policy configuration's string properties into per-tag policy commands, and into
 * active and inactive policy descriptions. parse runs a fixed series of parsers that each add
 * commands to one shared multimap keyed by tag. The linked-release sync step runs last, and the
 * pipeline function it builds reads that same multimap whenever it is applied. Per-tag settings
 * come from keys shaped like "tag.<name>.<setting>", which getTagPolicyConfiguration groups into
 * one TagPolicyConfiguration per tag; several parsers and describePolicies each call it again.
 * updateLegacyMissingTagsConfiguration rewrites an older property into that per-tag form.
 */
package com.talvolor.bliss.music.policy.tagsync;

import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationFunctions.RegexScriptRulePredicates.loadable;
import static com.talvolor.util.Tuple.create;
import static com.talvolor.util.TuplePredicates.aPredicate;
import static com.google.common.base.Predicates.in;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.PolicyCommands;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.music.info.tagsource.impl.ImmutableTagSourceTrack;
import com.talvolor.bliss.music.info.tagsource.impl.LookupServiceTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.GenericTagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.TagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.PipelineTagSource.TrackTagResultTransformer;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceKeys;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTrack;
import com.talvolor.bliss.music.info.tagsource.impl.TagSourceTracks;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.RegexScriptRule;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.AllowableGenresCommand;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreUtils;
import com.talvolor.bliss.music.policy.tagsync.consolidateartist.ConsolidateArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.talvolor.bliss.music.policy.tagsync.sync.CorrectnessEvaluators;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncAssessmentInput;
import com.talvolor.bliss.music.policy.tagsync.sync.SyncToLinkedReleasesPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.trackartist.TrackArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.AlbumSizeDependentLeftPadZeroesTrackNumberCommand;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.ExpectedLengthTrackNumberCommand;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.Option;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.talvolor.util.TuplePredicates;
import com.talvolor.util.Tuples;
import com.google.common.base.Enums;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class TagPolicyConfigurationParser {

  private static final Logger LOG = Logger.getLogger(TagPolicyConfigurationParser.class);

  private static final String AUTOPOPULATE = "autopopulate";
  private static final String REQUIRED = "required";
  private static final String SYNC = "sync";
  private static final String SYNC_OPTIONS = "syncOptions";
  private static final String CAPITALISATION = "capitalisation";

  /**
   * Third key segments outside this set are not settings: getTagPolicyConfiguration treats each
   * one as the name of a regex rule script, with the property value as that script's option.
   */
  private static final Collection<String> PREDEFINED_KEYS = ImmutableSet.of(AUTOPOPULATE, REQUIRED, CAPITALISATION,
      SYNC, SYNC_OPTIONS);

  /**
   * The returned multimap is the one the parsers filled, typed with a wildcard. ARTIST can receive
   * commands from both artist parsers, and TRACK_NUMBER at most one.
   */
  public static Multimap<Tag, ? extends TextualPolicyCommand> parse(MusicPolicyConfiguration configuration,
      Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {
    // ArrayListMultimap keeps several commands per tag in insertion order; the pipeline later
    // re-sorts each tag's commands with SORT_BY_ORDERING.
    Multimap<Tag, TextualPolicyCommand> cmds = ArrayListMultimap.create();
    parseForTrackNumberFormat(configuration, cmds);
    parseForAllowableGenre(configuration, cmds);
    parseForTrackArtistConsolidation(configuration, cmds);
    parseForStandardArtistConsolidation(configuration, cmds);
    parseForCapitalisationRules(configuration, cmds);
    parseForRegexRuleScriptRules(configuration, cmds, regexRuleScriptSupplier);
    // Runs after every other parser, so the pipeline source built from cmds sees their commands.
    parseForLinkedReleasesSync(configuration, cmds);

    return cmds;
  }

  /**
   * Adds nothing unless allowableGenresEnabled is "true" (case ignored). Even when enabled, a
   * missing allowableGenres property adds nothing.
   */
  private static void parseForAllowableGenre(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand> cmds) {
    if (!isAllowableGenresEnabled(configuration)) {
      return;
    }

    Optional<AllowableGenresCommand> allowableGenresCommand = createAllowableGenresCommand(configuration);
    if (allowableGenresCommand.isPresent()) {
      cmds.put(CommonTags.GENRE, allowableGenresCommand.get());
    }
  }

  private static Optional<AllowableGenresCommand> createAllowableGenresCommand(MusicPolicyConfiguration configuration) {
    // The list is split on commas with no trimming, so "rock,pop" gives ["rock", "pop"] while
    // "rock, pop" gives ["rock", " pop"].
    String allowableGenres = configuration.getProperty("allowableGenres");

    if (null==allowableGenres) {
      return Optional.absent();
    }

    return Optional.of(new AllowableGenresCommand(allowableGenres.split(",")));
  }

  /**
   * Any value other than "true" (case ignored), including an absent property, leaves the genre
   * policy off.
   */
  static boolean isAllowableGenresEnabled(MusicPolicyConfiguration configuration) {
    String allowableGenresEnabled = configuration.getProperty("allowableGenresEnabled");
    return null != allowableGenresEnabled && Boolean.parseBoolean(allowableGenresEnabled);
  }

  /**
   * Adds one sync command for every tag that has at least one "tag.<name>.*" property, whatever
   * its settings are.
   */
  private static void parseForLinkedReleasesSync(MusicPolicyConfiguration configuration,
      Multimap<Tag, TextualPolicyCommand> cmds) {
    Iterable<TagPolicyConfiguration> tagPolicyConfig = getTagPolicyConfiguration(configuration);

    // One function is built and shared by every evaluator created in the loop below.
    final Function<? super Platform, PipelineTagSource> pipelineTs = constructPipelineTagSource(cmds);

    for (TagPolicyConfiguration tagPolicyConfiguration : tagPolicyConfig) {
      Tag tag = tagPolicyConfiguration.tag;
      // A tag that is neither SYNCED nor required gets a no-op evaluator. For example,
      // tag.artist.required=true with no sync setting still gets a real evaluator, because the
      // required flag is set.
      Function<SyncAssessmentInput,TagComplianceAssessmentPart> correctnessFunc =
          !tagPolicyConfiguration.linkedReleaseSync.equals(TagPolicyConfiguration.LinkedReleaseSync.SYNCED) &&
          !tagPolicyConfiguration.required ?
            CorrectnessEvaluators.<SyncAssessmentInput>noopEvaluator(tag) :
            CorrectnessEvaluators.newEvaluator(tagPolicyConfiguration, pipelineTs);

      cmds.put(tag, new SyncToLinkedReleasesPolicyCommand(tag,correctnessFunc));
    }
  }

  /**
   * Pairs the tag-source key a tag's values are read under with a way to wrap a command function
   * as a transformer for values of that key's type.
   */
  private interface TagResultTransformerCreator<T> {
    TagSourceKey<T> tagSourceKey();
    TagResultTransformer<T> transformer(Function<FunctionExecutionContext<String>,Collection<String>> function);
  }

  /**
   * Default creator: the tag's own string key, with the command function applied through
   * GenericTagResultTransformer.
   */
  private static class StringTagResultTransformerCreator implements TagResultTransformerCreator<String> {
    private final TagSourceKey<String> tagSourceKey;

    public StringTagResultTransformerCreator(TagSourceKey<String> tagSourceKey) {
      this.tagSourceKey = tagSourceKey;
    }

    @Override
    public TagSourceKey<String> tagSourceKey() {
      return tagSourceKey;
    }

    @Override
    public TagResultTransformer<String> transformer(Function<FunctionExecutionContext<String>, Collection<String>> function) {
      return new GenericTagResultTransformer(function);
    }

  }

  /**
   * Reads the tracks key instead of a string key and runs the string command on each track's
   * title, using the wrapped creator's transformer.
   */
  private static class TracksTagResultTransformerCreator implements TagResultTransformerCreator<Iterable<TagSourceTrack>> {
    private StringTagResultTransformerCreator wrapped;

    public TracksTagResultTransformerCreator(StringTagResultTransformerCreator wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    public TagSourceKey<Iterable<TagSourceTrack>> tagSourceKey() {
      return TagSourceKeys.tracks();
    }

    @Override
    public TagResultTransformer<Iterable<TagSourceTrack>> transformer(final Function<FunctionExecutionContext<String>, Collection<String>> function) {
      // Always returns some track. It is an immutable copy of the input, with the title replaced
      // only when there is a title and the command produced at least one value.
      return new TrackTagResultTransformer(new Function<FunctionExecutionContext<TagSourceTrack>, Option<TagSourceTrack>>() {
        @Override
        public Option<TagSourceTrack> apply(FunctionExecutionContext<TagSourceTrack> input) {
          Optional<String> trackTitle = input.initialValue.title();
          ImmutableTagSourceTrack immutable = TagSourceTracks.immutable(input.initialValue);
          if (trackTitle.isPresent()) {
            // Only the first output value is used. For example, output ["A", "B"] sets the title
            // to "A", and empty output keeps the original title.
            Optional<String> apply = com.talvolor.google.collections.Iterables.headOptional(
                wrapped.transformer(function)
                    .apply(new FunctionExecutionContext<String>(trackTitle.get(), input.context)));
            if (apply.isPresent()) {
              immutable = immutable.withTitle(apply.get());
            }
          }
          return Option.some(immutable);
        }
      });
    }
  }

  /**
   * Only TRACK_NAME has a special creator; any other tag falls back to a
   * StringTagResultTransformerCreator built at lookup time.
   */
  private static final Map<Tag,TagResultTransformerCreator<?>> TAG_RESULT_TRANSFORMER_LOOKUP =
      ImmutableMap.of(
          CommonTags.TRACK_NAME,
          new TracksTagResultTransformerCreator(
              new StringTagResultTransformerCreator(TagSourceKeys.forStringTag(CommonTags.TRACK_NAME))
          )
      );

  /**
   * The returned function starts, for a given platform, from a source backed by that platform's
   * lookup service. It then chains one transform for each command, tag by tag.
   */
  private static Function<? super Platform, PipelineTagSource> constructPipelineTagSource(
      final Multimap<Tag, TextualPolicyCommand> cmds) {
    return new Function<Platform, PipelineTagSource>() {
      @Override
      public PipelineTagSource apply(Platform platform) {
        // A new lookup-service source is created on each apply, and the supplier then hands back
        // that same instance.
        PipelineTagSource pipelineTs =
            PipelineTagSource.sourcedFrom(
                Suppliers.ofInstance(new LookupServiceTagSource(platform.getLookupService())));

        // Iterates the multimap passed in as it stands at apply time, not as it stood when this
        // function was created.
        Collection<Map.Entry<Tag, Collection<TextualPolicyCommand>>> entries = cmds.asMap().entrySet();
        for (Map.Entry<Tag,Collection<TextualPolicyCommand>> entry : entries) {
          Tag tag = entry.getKey();

          // Uses the raw type so the key and the transformer from the same creator can be passed
          // together without a cast.
          TagResultTransformerCreator tagResultTransformerCreator = Optional.<TagResultTransformerCreator<?>>fromNullable(
              TAG_RESULT_TRANSFORMER_LOOKUP.get(tag)
          ).or(
              new StringTagResultTransformerCreator(TagSourceKeys.forStringTag(tag))
          );
          // Sorts a copy, so the command order stored in the multimap is left unchanged.
          List<TextualPolicyCommand> sortedPolicyCmds = PolicyCommands.SORT_BY_ORDERING.sortedCopy(entry.getValue());

          for (TextualPolicyCommand textualPolicyCommand : sortedPolicyCmds) {
            pipelineTs = pipelineTs.transform(
                tagResultTransformerCreator.tagSourceKey(),
                tagResultTransformerCreator.transformer(
                    textualPolicyCommand.asFunction()
                )
            );
          }
        }

        return pipelineTs;
      }
    };
  }

  /**
   * Recognised values are "auto" (padding based on album size) and "one", "two" and "three" (fixed
   * lengths 1, 2 and 3). For example, "two" gives ExpectedLengthTrackNumberCommand(2, fix).
   */
  private static void parseForTrackNumberFormat(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand> cmds) {
    String trackNumberFormat = configuration.getProperty("trackNumberFormat");
    // Returns early for an absent value or "ignore". The equals calls below can therefore run on a
    // value that is not null.
    if (!isTrackNumberFormatEnabled(configuration)) {
      return;
    }

    String fixAutomaticallySetting = configuration.getProperty("trackNumberFormatChangeAutomatically");
    // Boolean.valueOf is true only for "true" (case ignored), so an absent or other value means
    // findings are reported but not changed automatically.
    boolean fixAutomatically = fixAutomaticallySetting != null ? Boolean.valueOf(fixAutomaticallySetting) : false;

    if (trackNumberFormat.equals("auto")) {
      cmds.put(CommonTags.TRACK_NUMBER, new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(fixAutomatically));

    } else if (trackNumberFormat.equals("one")) {
      cmds.put(CommonTags.TRACK_NUMBER, new ExpectedLengthTrackNumberCommand(1, fixAutomatically));

    } else if (trackNumberFormat.equals("two")) {
      cmds.put(CommonTags.TRACK_NUMBER, new ExpectedLengthTrackNumberCommand(2, fixAutomatically));

    } else if (trackNumberFormat.equals("three")) {
      // Any other value counts as enabled in isTrackNumberFormatEnabled but adds no command here,
      // and nothing is logged.
      cmds.put(CommonTags.TRACK_NUMBER, new ExpectedLengthTrackNumberCommand(3, fixAutomatically));
    }
  }

  /**
   * Enabled for any present value except "ignore", including values the parser does not recognise.
   */
  static boolean isTrackNumberFormatEnabled(MusicPolicyConfiguration configuration) {
    String trackNumberFormat = configuration.getProperty("trackNumberFormat");
    return null != trackNumberFormat && !trackNumberFormat.equals("ignore");
  }

  /**
   * Only "enforceOne" adds a command, and moveFeaturing must equal "true" exactly (case matters)
   * to pick the variant that also moves featured artists. Values other than absent or
   * "allowVarying" are logged and ignored.
   */
  private static void parseForTrackArtistConsolidation(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand> cmds) {
    String trackArtistConsolidation = configuration.getProperty("trackArtistsPerAlbum");
    if (null == trackArtistConsolidation || trackArtistConsolidation.equals("allowVarying")) {
      return;
    }

    if (trackArtistConsolidation.equals("enforceOne")) {
      cmds.put(CommonTags.ARTIST,
          configuration.getProperty("moveFeaturing") != null && configuration.getProperty("moveFeaturing").equals("true") ?
              TrackArtistRuleScript.createEnforceOneAndMoveFeaturingPolicyCommand() :
              TrackArtistRuleScript.createEnforceOnePolicyCommand());
    } else {
      LOG.warn("Saw unexpected value for trackArtistsPerAlbum: " + trackArtistConsolidation);
    }

  }

  /**
   * Only the exact string "true" adds the consolidation command for ARTIST. Values other than
   * absent or "false" are logged and ignored.
   */
  private static void parseForStandardArtistConsolidation(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand> cmds) {
    String standardArtistConsolidation = configuration.getProperty("enforceStandardArtist");
    if (null == standardArtistConsolidation || standardArtistConsolidation.equals("false")) {
      return;
    }

    if (standardArtistConsolidation.equals("true")) {
      cmds.put(CommonTags.ARTIST, ConsolidateArtistRuleScript.createConsolidateArtistPolicyCommand());
    } else {
      LOG.warn("Saw unexpected value for enforceStandardArtist: " + standardArtistConsolidation);
    }

  }

  /**
   * Adds one capitalisation command for each tag whose rule is not IGNORE. The tag map below
   * cannot have key collisions because getTagPolicyConfiguration yields each tag once.
   */
  private static void parseForCapitalisationRules(MusicPolicyConfiguration configuration, Multimap<Tag, TextualPolicyCommand> cmds) {
    Iterable<TagPolicyConfiguration> tagPolicyConfig = getTagPolicyConfiguration(configuration);

    cmds.putAll(
        Multimaps.forMap(
            Tuples.toMap(
                Iterables.transform(
                    Iterables.filter(
                        tagPolicyConfig,
                        new Predicate<TagPolicyConfiguration>() {
                          @Override
                          public boolean apply(TagPolicyConfiguration policyConfig) {
                            return !policyConfig.capitalisationRule.equals(CapitalisationRule.IGNORE);
                          }
                        }
                    ), new Function<TagPolicyConfiguration, Tuple<Tag, TextualPolicyCommand>>() {
                  @Override
                  public Tuple<Tag, TextualPolicyCommand> apply(TagPolicyConfiguration policyConfig) {
                    return create(
                        policyConfig.tag,
                        TagPolicyConfigurationFunctions.CAPITALISATION_RULE.apply(policyConfig).createCommand(policyConfig.tag)
                    );
                  }
                })
            )
        )
    );
  }

  /**
   * For each tag, its regex rules are split into those the supplied script set can load and those
   * it cannot. The unloadable ones are logged, and each loadable one becomes a command for that
   * tag.
   */
  private static void parseForRegexRuleScriptRules(MusicPolicyConfiguration configuration,
      Multimap<Tag, TextualPolicyCommand> cmds, final Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {
    Iterable<TagPolicyConfiguration> tagPolicyConfig = getTagPolicyConfiguration(configuration);

    cmds.putAll(
        com.talvolor.google.collections.Multimaps.createImmutableMultiMap(
            Tuples.toMultimap(
                Iterables.concat(
                    Iterables.transform(
                        tagPolicyConfig, new Function<TagPolicyConfiguration, Iterable<Tuple<Tag,TextualPolicyCommand>>>() {
                      @Override
                      public Iterable<Tuple<Tag, TextualPolicyCommand>> apply(final TagPolicyConfiguration policyConfig) {
                        // The supplier is called again for each filter and for each command. It
                        // should therefore give the same set each time, or the loadable and
                        // unloadable split may disagree with the commands built.
                        Iterable<RegexScriptRule> loadableRules = Iterables.filter(
                            policyConfig.regexRuleScriptRules, loadable(regexRuleScriptSupplier.get()));
                        Iterable<RegexScriptRule> unloadableRules = Iterables.filter(
                            policyConfig.regexRuleScriptRules, Predicates.not(loadable(regexRuleScriptSupplier.get())));

                        // For example, tag.artist.myRule=X where no script named myRule is
                        // supplied produces this warning and no command for artist.
                        if (!Iterables.isEmpty(unloadableRules)) {
                          LOG.warn("Couldn't load rules: " + Joiner.on(",").join(unloadableRules));
                        }

                        return Iterables.transform(
                            loadableRules, new Function<RegexScriptRule, Tuple<Tag, TextualPolicyCommand>>() {
                              @Override
                              public Tuple<Tag, TextualPolicyCommand> apply(RegexScriptRule scriptCmd) {
                                return Tuple.create(policyConfig.tag,
                                    scriptCmd.createCommand(regexRuleScriptSupplier.get()));
                              }
                            });
                      }
                    })
                )
            )
        )
    );
  }

  /**
   * Groups every "tag.<name>.<setting>=<value>" property by the tag named in the second segment,
   * and pairs the setting name with its value. For example, tag.artist.required=true gives the
   * artist tag the pair (required, true). Any segments after the third are ignored. The result is
   * a lazy transform that is rebuilt on each iteration.
   */
  public static Iterable<TagPolicyConfiguration> getTagPolicyConfiguration(final MusicPolicyConfiguration configuration) {
    // Maps.fromProperties walks the property names, defaults included, into an immutable map.
    ImmutableMap<String, String> properties = Maps.fromProperties(configuration.getProperties());
    Map<String, String> tagProperties = Maps.filterKeys(properties, StringPredicates.startsWith("tag."));
    ImmutableListMultimap<Tag, Entry<String, String>> tagToEntryConfig =
        Multimaps.index(tagProperties.entrySet(), new Function<Entry<String, String>, Tag>() {
          @Override
          public Tag apply(Entry<String, String> entry) {
            Iterable<String> split = Splitter.on(".").omitEmptyStrings().split(entry.getKey());

            // Keys with fewer than three segments, such as "tag.artist", fail the whole parse with
            // IllegalArgumentException.
            if (Iterables.size(split) < 3) {
              throw new IllegalArgumentException("Failed to parse tag name: " + entry.getKey());
            }

            // Tag.fromFriendlyName decides how the second segment maps to a tag.
            return Tag.fromFriendlyName(Iterables.get(split, 1));
          }
        });

    // transformValues is a view, so this function runs each time a value is read, not once.
    final ListMultimap<Tag, Tuple<String, String>> tagToConfig =
        Multimaps.transformValues(tagToEntryConfig, new Function<Entry<String, String>, Tuple<String, String>>() {
          @Override
          public Tuple<String, String> apply(Entry<String, String> entry) {
            Iterable<String> split = Splitter.on(".").split(entry.getKey());

            if (Iterables.size(split) < 3) {
              throw new IllegalArgumentException("Failed to parse tag values in " + configuration);
            }

            return Tuple.create(Iterables.get(split, 2), entry.getValue());
          }
        });


    return Iterables
        .transform(tagToConfig.asMap().entrySet(), new Function<Entry<Tag, Collection<Tuple<String, String>>>, TagPolicyConfiguration>() {
          @Override
          public TagPolicyConfiguration apply(Entry<Tag, Collection<Tuple<String, String>>> tagToConfigurations) {
            // Each setter's result is reassigned, so every setting is applied to the value the
            // previous step returned.
            TagPolicyConfiguration tagConfig = TagPolicyConfiguration.of(tagToConfigurations.getKey());

            tagConfig = tagConfig.autopopulate(parseBooleanConfig(tagToConfigurations.getValue(), AUTOPOPULATE));
            tagConfig = tagConfig.require(parseBooleanConfig(tagToConfigurations.getValue(), REQUIRED));
            tagConfig = tagConfig.linkedReleaseSync(parseLinkedReleaseSync(tagToConfigurations.getValue(), SYNC));
            tagConfig = tagConfig.syncOptions(parseSyncOptions(tagToConfigurations.getValue(), SYNC_OPTIONS));
            tagConfig = tagConfig.capitalisation(parseCapitalisationConfig(tagToConfigurations.getValue(), CAPITALISATION));
            // Any key that isn't one of the predefined settings names a regex rule script
            tagConfig = tagConfig.regexRules(
                parseRemainderRegexRulesConfig(
                    tagToConfigurations.getKey(),
                    Iterables.filter(
                        tagToConfigurations.getValue(), aPredicate(Predicates.not(in(PREDEFINED_KEYS)))
                    )
                )
            );

            return tagConfig;
          }

          // The first matching setting wins, in index order. Only "true" (case ignored) gives
          // true, and an absent setting gives false.
          private boolean parseBooleanConfig(Collection<Tuple<String, String>> configs, String config) {
            Iterable<Tuple<String, String>> autopopulateSettings =
                Iterables.filter(configs, TuplePredicates.<String, String> aEquals(config));
            if (!Iterables.isEmpty(autopopulateSettings)) {
              return Boolean.parseBoolean(autopopulateSettings.iterator().next().b);
            }

            return false;
          }

          // Enum.valueOf needs the exact constant name and throws IllegalArgumentException on
          // anything else. An absent setting means IGNORE.
          private CapitalisationRule parseCapitalisationConfig(Collection<Tuple<String, String>> configs, String config) {
            Iterable<Tuple<String, String>> capsSettings = Iterables.filter(configs, TuplePredicates.<String, String> aEquals(config));
            if (!Iterables.isEmpty(capsSettings)) {
              return CapitalisationRule.valueOf(capsSettings.iterator().next().b);
            }

            return CapitalisationRule.IGNORE;
          }

          // Same lookup as capitalisation. An absent setting means UNSET, and a name that matches
          // no constant throws.
          private TagPolicyConfiguration.LinkedReleaseSync parseLinkedReleaseSync(Collection<Tuple<String, String>> configs, String config) {
            Iterable<Tuple<String, String>> capsSettings = Iterables.filter(configs, TuplePredicates.<String, String> aEquals(config));
            if (!Iterables.isEmpty(capsSettings)) {
              return TagPolicyConfiguration.LinkedReleaseSync.valueOf(capsSettings.iterator().next().b);
            }

            return TagPolicyConfiguration.LinkedReleaseSync.UNSET;
          }

          // All matching values are joined and re-split on commas, then each part is converted by
          // name, with duplicates collapsing in the set. For example,
          // "IGNORE_CAPITALISATION,IGNORE_PUNCTUATION" yields both options.
          private Set<TagPolicyConfiguration.SyncOption> parseSyncOptions(Collection<Tuple<String, String>> configs, String config) {
            Iterable<Tuple<String, String>> options = Iterables.filter(configs, TuplePredicates.<String, String> aEquals(config));
            if (!Iterables.isEmpty(options)) {
              String allOptionsString = Joiner.on(",").join(Iterables.transform(options, TupleFunctions.<String,String>B()));
              Iterable<String> allOptions = Splitter.on(",").split(allOptionsString);
              return ImmutableSet.copyOf(
                  Iterables.transform(
                      allOptions, Enums.stringConverter(TagPolicyConfiguration.SyncOption.class)
                  )
              );
            }

            return ImmutableSet.of();
          }

          // Each leftover pair becomes a rule: the setting name is the rule name, and the value is
          // parsed by exact name as the script option.
          private Iterable<RegexScriptRule> parseRemainderRegexRulesConfig(
              final Tag tag, Iterable<Tuple<String, String>> configs) {
            return Iterables.transform(configs, new Function<Tuple<String, String>,RegexScriptRule>() {
              @Override
              public RegexScriptRule apply(Tuple<String, String> config) {
                return RegexScriptRule.valueOf(config.a, tag, RegexRuleScript.Option.valueOf(config.b));
              }
            });
          }
        });
  }

  /**
   * Describes each part of the policy: active where the configuration turns it on, else inactive
   * with its default values.
   */
  public static MusicPolicyDescriptions describePolicies(MusicPolicyConfiguration configuration,
      java.util.function.Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier) {
    MusicPolicyDescriptions.Builder builder = MusicPolicyDescriptions.builder();
    // Copied once, so the lazy configuration is parsed a single time and not on every pass below.
    Iterable<TagPolicyConfiguration> tagPolicyConfig = ImmutableList.copyOf(getTagPolicyConfiguration(configuration));

    Set<Tag> required = ImmutableSet.copyOf(Iterables.transform(
        Iterables.filter(tagPolicyConfig, TagPolicyConfigurationPredicates.REQUIRED), TagPolicyConfigurationFunctions.TAG));
    // Active when at least one tag is required. The autopopulate flag is true if any configured
    // tag has autopopulate set, even a tag that is not required.
    describe(builder, !required.isEmpty(), PolicyDescriptions.Missing.missing(required,
        Iterables.any(tagPolicyConfig, tagConfig -> tagConfig.autopopulate)));

    Iterable<TagPolicyConfiguration> synced = Iterables.filter(tagPolicyConfig, TagPolicyConfigurationPredicates.SYNCED);
    // Each match flag is true unless some synced tag has the option that ignores capitalisation or
    // punctuation.
    describe(builder, !Iterables.isEmpty(synced), ImmutableList.of(PolicyDescriptions.Sync.syncTags(
        ImmutableList.copyOf(Iterables.transform(synced, TagPolicyConfigurationFunctions.TAG)),
        !Iterables.any(synced, tagConfig -> tagConfig.syncOptions.contains(TagPolicyConfiguration.SyncOption.IGNORE_CAPITALISATION)),
        !Iterables.any(synced, tagConfig -> tagConfig.syncOptions.contains(TagPolicyConfiguration.SyncOption.IGNORE_PUNCTUATION)))));

    // Records every configured tag's rule, including IGNORE. Activity depends separately on
    // whether any tag has a case rule.
    Map<Tag, CapitalisationRule> caseRules = Maps.newHashMap();
    for (TagPolicyConfiguration tagConfig : tagPolicyConfig) {
      caseRules.put(tagConfig.tag, tagConfig.capitalisationRule);
    }
    describe(builder, Iterables.any(tagPolicyConfig, TagPolicyConfigurationPredicates.CASE_RULE_EXISTS),
        PolicyDescriptions.CaseRules.caseRules(caseRules));

    // Describes every supplied script, marking it active only when at least one tag has a rule
    // with the script's name. Its option comes from the first option the script declares.
    for (RegexRuleScript ruleScript : regexRuleScriptSupplier.get()) {
      RegexTagRuleScript script = ruleScript.parse();
      Set<Tag> selected = Sets.newHashSet();
      for (TagPolicyConfiguration tagConfig : tagPolicyConfig) {
        if (Iterables.any(tagConfig.regexRuleScriptRules, rule -> rule.name.equals(script.ruleName()))) {
          selected.add(tagConfig.tag);
        }
      }
      describe(builder, !selected.isEmpty(), PolicyDescriptions.RegexRules.rule(script, selected,
          RegexRuleScript.Option.valueOf(script.options().head())));
    }

    String allowableGenres = configuration.getProperty("allowableGenres");
    // The configured list is split like the command's input. It is shown next to every genre in
    // the default genre tree, whether or not the policy is enabled.
    describe(builder, isAllowableGenresEnabled(configuration), PolicyDescriptions.GenreConsolidation.consolidateGenres(
        allowableGenres == null ? ImmutableList.<String>of() : ImmutableList.copyOf(allowableGenres.split(",")),
        GenreUtils.listAllGenres(AllowableGenresCommand.DEFAULT_GENRE_TREE_SUPPLIER.get())));

    // When disabled, "auto" is shown as the format. parseBoolean treats an absent property as
    // false.
    describe(builder, isTrackNumberFormatEnabled(configuration), PolicyDescriptions.TrackNumberPadding.pad(
        isTrackNumberFormatEnabled(configuration) ? configuration.getProperty("trackNumberFormat") : "auto",
        Boolean.parseBoolean(configuration.getProperty("trackNumberFormatChangeAutomatically"))));

    // Both checks match exact strings, the same as the parsers that build the artist commands.
    describe(builder, "enforceOne".equals(configuration.getProperty("trackArtistsPerAlbum")),
        PolicyDescriptions.TrackArtist.enforce("true".equals(configuration.getProperty("moveFeaturing"))));

    describe(builder, "true".equals(configuration.getProperty("enforceStandardArtist")),
        PolicyDescriptions.CanonicalArtist.policyDescription());

    return builder.build();
  }

  /**
   * Puts the same descriptions in either the active or the inactive list, so every policy is
   * described either way.
   */
  private static void describe(MusicPolicyDescriptions.Builder builder, boolean active, Iterable<PolicyDescription> descriptions) {
    if (active) {
      builder.addActivePolicies(ImmutableList.copyOf(descriptions));
    } else {
      builder.addInactivePolicies(ImmutableList.copyOf(descriptions));
    }
  }

  /**
   * Converts a comma list into required flags, then removes the old property. For example,
   * disallowMissingTags=artist,Genre becomes tag.artist.required=true and tag.genre.required=true.
   * Names are lower-cased but not trimmed. Without the property, the configuration is returned as
   * given.
   */
  public static MusicPolicyConfiguration updateLegacyMissingTagsConfiguration(MusicPolicyConfiguration configuration) {
    MusicPolicyConfiguration newConfig = configuration;

    String property = configuration.getProperty("disallowMissingTags");

    if (property != null) {

      Iterable<String> tags = Splitter.on(",").split(property);

      for (String tag : tags) {
        newConfig = newConfig.updateProperty("tag." + tag.toLowerCase() + ".required", "true");
      }

      newConfig =  newConfig.removeProperty("disallowMissingTags");
    }

    return newConfig;
  }
}
