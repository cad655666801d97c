/*
 * Turns a music policy configuration's properties into a multimap from tag to textual policy
 * commands. parse runs six steps in a fixed order, and each step reads its own properties and
 * appends to one shared ArrayListMultimap, so a tag such as ARTIST can collect several commands in
 * that order. Per-tag settings come from keys shaped "tag.<name>.<setting>", which
 * getTagPolicyConfiguration groups into one TagPolicyConfiguration per tag for both the
 * capitalisation and the regex steps. updateLegacyMissingTagsConfiguration rewrites an older key
 * into per-tag required keys, and createTagSourceSupplier wraps a tag source when allowable genres
 * are enabled.
 */
package com.talvolor.bliss.music.policy.tagsync;

import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationFunctions.CAPITALISATION_RULE;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationFunctions.RegexScriptRulePredicates.loadable;
import static com.talvolor.bliss.platform.util.HttpClientConfigurations.fromPlatform;
import static com.talvolor.google.collections.StringPredicates.startsWith;
import static com.talvolor.util.TuplePredicates.aEquals;
import static com.talvolor.util.TuplePredicates.aPredicate;
import static com.google.common.base.Predicates.in;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Multimaps.transformValues;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.RegexScriptRule;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.AllowableGenresCommand;
import com.talvolor.bliss.music.policy.tagsync.consolidateartist.ConsolidateArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript.Option;
import com.talvolor.bliss.music.policy.tagsync.trackartist.TrackArtistRuleScript;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.AlbumSizeDependentLeftPadZeroesTrackNumberCommand;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.ExpectedLengthTrackNumberCommand;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Tuple;
import com.talvolor.util.Tuples;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Parses the configuration file to find policy commands that modify tags.
 */
public class TagPolicyConfigurationParser {
	/**
	 * Receives the warnings for unrecognised property values and for regex rules that cannot be
	 * loaded.
	 */
	static final Logger LOG = Logger
			.getLogger(TagPolicyConfigurationParser.class);

	private static final String AUTOPOPULATE = "autopopulate";
	private static final String REQUIRED = "required";
	private static final String CAPITALISATION = "capitalisation";
	/**
	 * Reserved setting names under a tag key; any other third segment, as in
	 * "tag.artist.someScript", is read as the name of a regex rule script.
	 */
	static final Collection<String> PREDEFINED_KEYS = ImmutableSet.of(	AUTOPOPULATE, REQUIRED, CAPITALISATION );

	
	/**
	 * The call order fixes the order of commands per tag, because the multimap keeps insertion
	 * order; for ARTIST the track artist command comes before the standard artist one. The
	 * returned multimap is the mutable one filled here.
	 */
	public static Multimap<Tag, ? extends TextualPolicyCommand> parse(
			MusicPolicyConfiguration configuration, Supplier<TagSource> supplier, Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier,
			Platform context) {
		// ArrayListMultimap keeps every value added under a key, in insertion order, even
		// duplicates.
		Multimap<Tag, TextualPolicyCommand> cmds = ArrayListMultimap.create();

		parseForTrackNumberFormat(configuration, cmds);
		parseForAllowableGenre(configuration, cmds, supplier);
		parseForTrackArtistConsolidation(configuration, cmds, context);
		parseForStandardArtistConsolidation(configuration, cmds, context);
		parseForCapitalisationRules(configuration, cmds, context);
		parseForRegexRuleScriptRules(configuration, cmds, regexRuleScriptSupplier, context);
		
		return cmds;
	}

	/**
	 * Adds a GENRE command only when allowableGenresEnabled is true and an allowableGenres list is
	 * also present.
	 */
	private static void parseForAllowableGenre(
			MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds,
			Supplier<TagSource> supplier) {
		if (!isAllowableGenresEnabled(configuration)) {
			return;
		}
		
		Optional<AllowableGenresCommand> allowableGenresCommand = createAllowableGenresCommand(configuration, supplier);
		if (allowableGenresCommand.isPresent()) {
			cmds.put(CommonTags.GENRE, (TextualPolicyCommand) allowableGenresCommand.get());
		}
	}

	/**
	 * Splits the list with String.split on commas, so "rock,pop" gives two genres; spaces around
	 * names are kept. Returns absent when the property is missing, which createTagSourceSupplier
	 * also relies on.
	 */
	private static Optional<AllowableGenresCommand> createAllowableGenresCommand(
			MusicPolicyConfiguration configuration, Supplier<TagSource> supplier) {
		String allowableGenres = configuration
				.getProperty("allowableGenres");		
		
		if (allowableGenres == null) {
			return Optional.absent();
		}
		
		return Optional.of(new AllowableGenresCommand(allowableGenres.split(","), supplier));
	}

	/**
	 * Equivalent to property != null && Boolean.parseBoolean(property), so only a case-insensitive
	 * "true" enables the check.
	 */
	static boolean isAllowableGenresEnabled(
			MusicPolicyConfiguration configuration) {
		
		String allowableGenresEnabled = configuration
				.getProperty("allowableGenresEnabled");
		return !(allowableGenresEnabled == null || !Boolean
				.parseBoolean(allowableGenresEnabled));
	}

	/**
	 * The property is read before the enabled check, but the equals calls below run only after
	 * isTrackNumberFormatEnabled has ruled out null.
	 */
	private static void parseForTrackNumberFormat(
			MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds) {
		String trackNumberFormat = configuration
				.getProperty("trackNumberFormat");
		if (!isTrackNumberFormatEnabled(configuration)) {
			return;
		}
		String fixAutomaticallySetting = configuration.getProperty("trackNumberFormatChangeAutomatically");
		// An absent flag means false; Boolean.valueOf accepts "true" in any case and treats every
		// other text as false.
		boolean fixAutomatically = fixAutomaticallySetting != null ? Boolean
				.valueOf(fixAutomaticallySetting) : false;
		// "auto" pads according to album size; "one", "two" and "three" expect lengths 1, 2 and 3.
		// Matching is case-sensitive, and any other value adds no command and logs nothing.
		if (trackNumberFormat.equals("auto")) {
			cmds.put(CommonTags.TRACK_NUMBER,
					new AlbumSizeDependentLeftPadZeroesTrackNumberCommand(
							fixAutomatically));
		} else if (trackNumberFormat.equals("one")) {
			cmds.put(CommonTags.TRACK_NUMBER,
					new ExpectedLengthTrackNumberCommand(1, fixAutomatically));
		} else if (trackNumberFormat.equals("two")) {
			cmds.put(CommonTags.TRACK_NUMBER,
					new ExpectedLengthTrackNumberCommand(2, fixAutomatically));
		} else if (trackNumberFormat.equals("three")) {
			cmds.put(CommonTags.TRACK_NUMBER,
					new ExpectedLengthTrackNumberCommand(3, fixAutomatically));
		}
	}

	/**
	 * Disabled when the property is absent or exactly "ignore"; any other text, even one
	 * parseForTrackNumberFormat does not know, counts as enabled.
	 */
	static boolean isTrackNumberFormatEnabled(
			MusicPolicyConfiguration configuration) {
		String trackNumberFormat = configuration
				.getProperty("trackNumberFormat");
		if (trackNumberFormat == null || trackNumberFormat.equals("ignore")) {
			return false;
		}
		return true;
	}

	private static void parseForStandardArtistConsolidation(
			MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds, Platform context) {
		// TODO This is (mostly) a copy of parseForTrackArtistConsolidation - could be refactored
		String standardArtistConsolidation = configuration
				.getProperty("enforceStandardArtist");
		// The empty branch adds nothing when the property is absent or "false"; only an exact
		// "true" adds the command, and other values produce a warning.
		if (standardArtistConsolidation == null
				|| standardArtistConsolidation.equals("false")) {
		} else if (standardArtistConsolidation.equals("true")) {
			cmds.put(CommonTags.ARTIST,
					ConsolidateArtistRuleScript.createConsolidateArtistPolicyCommand(fromPlatform(context)));
		} else {
			LOG.warn("Saw unexpected value for enforceStandardArtist: " + standardArtistConsolidation);
		}
	}
	
	/**
	 * Handles trackArtistsPerAlbum: absent or "allowVarying" adds nothing, "enforceOne" adds an
	 * ARTIST command, and any other value is only logged.
	 */
	private static void parseForTrackArtistConsolidation(
			MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds, Platform context) {
		String trackArtistConsolidation = configuration
				.getProperty("trackArtistsPerAlbum");
		if (trackArtistConsolidation == null
				|| trackArtistConsolidation.equals("allowVarying")) {
		} else if (trackArtistConsolidation.equals("enforceOne")) {
			
			// moveFeaturing must be exactly "true" to pick the variant that also moves featuring
			// credits; both variants get HTTP client settings derived from the platform.
			cmds.put(CommonTags.ARTIST,
					configuration.getProperty("moveFeaturing")!= null && configuration.getProperty("moveFeaturing").equals("true") ? 
							TrackArtistRuleScript.createEnforceOneAndMoveFeaturingPolicyCommand(fromPlatform(context))
							: TrackArtistRuleScript.createEnforceOnePolicyCommand(fromPlatform(context))  );
		} else {
			LOG.warn("Saw unexpected value for trackArtistsPerAlbum: "
					+ trackArtistConsolidation);
		}
	}
	
	/**
	 * Keeps tag configurations whose capitalisation rule is not IGNORE, maps each through
	 * CAPITALISATION_RULE to a (tag, command) pair, and adds them. getTagPolicyConfiguration
	 * yields one configuration per tag, so each tag adds at most one capitalisation command.
	 */
	private static void parseForCapitalisationRules(
			final MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds, Platform context) {
		Iterable<TagPolicyConfiguration> tagPolicyConfig = getTagPolicyConfiguration(configuration);
		
		cmds.putAll(Multimaps.forMap(Tuples
				.toMap(transform(
						filter(tagPolicyConfig,
								new Predicate<TagPolicyConfiguration>() {
									@Override
									public boolean apply(
											TagPolicyConfiguration tagConfig) {
										return !tagConfig.capitalisationRule
												.equals(CapitalisationRule.IGNORE);
									}
								}),
						new Function<TagPolicyConfiguration, Tuple<Tag, TextualPolicyCommand>>() {
							@Override
							public Tuple<Tag, TextualPolicyCommand> apply(
									TagPolicyConfiguration tagConfig) {
								return Tuple
										.create(
												tagConfig.tag,
												CAPITALISATION_RULE.apply(tagConfig).createCommand(tagConfig.tag));
							}
						}))));		
	}

	/**
	 * For each tag configuration, splits its regex rules into those loadable against the script
	 * set from the supplier and those not, warns about the latter, and adds a (tag, command) pair
	 * for each loadable rule. The supplier is queried separately for each filter and for each
	 * command created.
	 */
	private static void parseForRegexRuleScriptRules(
			final MusicPolicyConfiguration configuration,
			Multimap<Tag, TextualPolicyCommand> cmds,
			final Supplier<? extends Set<RegexRuleScript>> regexRuleScriptSupplier, Platform context) {
		
		Iterable<TagPolicyConfiguration> tagPolicyConfig = getTagPolicyConfiguration(configuration);	
		cmds.putAll(com.talvolor.google.collections.Multimaps
				.createImmutableMultiMap(Tuples.toMultimap(concat(transform(
						tagPolicyConfig,
						new Function<TagPolicyConfiguration, Iterable<Tuple<Tag, TextualPolicyCommand>>>() {
							@Override
							public Iterable<Tuple<Tag, TextualPolicyCommand>> apply(
									final TagPolicyConfiguration tagConfig) {
								Iterable<RegexScriptRule> loadableRules = filter(
										tagConfig.regexRuleScriptRules,
										loadable(regexRuleScriptSupplier.get()));
								Iterable<RegexScriptRule> unloadableRules = filter(
										tagConfig.regexRuleScriptRules,
										not(loadable(regexRuleScriptSupplier
												.get())));

								// The filters are lazy Guava views, so the loadable check first
								// runs here, when isEmpty iterates.
								if (!isEmpty(unloadableRules)) {
									LOG.warn("Couldn't load rules: "
											+ Joiner.on(",").join(
													unloadableRules));
								}

								return transform(loadableRules,
										new Function<RegexScriptRule, Tuple<Tag, TextualPolicyCommand>>() {

											@Override
											public Tuple<Tag, TextualPolicyCommand> apply(
													RegexScriptRule scriptCmd) {
												return Tuple
														.create(
																tagConfig.tag,
																scriptCmd
																		.createCommand(regexRuleScriptSupplier
																				.get()));
											}

										});
							}
						})))));
	}

	public static Iterable<TagPolicyConfiguration> getTagPolicyConfiguration(
			final MusicPolicyConfiguration configuration) {
		// Copies the configuration's properties into a string map so keys can be filtered and
		// grouped.
		ImmutableMap<String, String> properties = Maps.fromProperties(configuration.getProperties());

		// Only keys with the exact, case-sensitive prefix "tag." are considered.
		Map<String, String> tagProperties = Maps.filterKeys(properties, startsWith("tag."));
		
		// Groups entries by tag name: "tag.artist.required" splits into "tag", "artist",
		// "required" and is indexed under the tag for "artist". Multimaps.index runs eagerly, so a
		// key with fewer than three segments, such as "tag.artist", throws
		// IllegalArgumentException during this call.
		ImmutableListMultimap<Tag, Entry<String, String>> tagToEntryConfig = Multimaps.index(tagProperties.entrySet(),
			new Function<Entry<String, String>, Tag>() {
				@Override
				public Tag apply(Entry<String, String> entry) {
					Iterable<String> split = Splitter.on(".").split(entry.getKey());
					if (Iterables.size(split) < 3) { 
						throw new IllegalArgumentException(
								"Failed to parse tag name in " + configuration);			
					}
					return Tag.fromFriendlyName(Iterables.get(split, 1));
		}});				
								
		// transformValues is a lazy view, so this function runs whenever values are read, and it
		// repeats the segment check for that reason.
		ListMultimap<Tag, Tuple<String, String>> tagToConfig = transformValues(
			tagToEntryConfig, new Function<Entry<String, String>, Tuple<String, String>>() {
				public Tuple<String, String> apply(
						Entry<String, String> entry) {
					Iterable<String> split = Splitter.on(".").split(entry.getKey());
					if (Iterables.size(split) < 3) { 
						throw new IllegalArgumentException(
								"Failed to parse tag values in " + configuration);
					}
				    // Keeps only the third segment as the setting name, so "tag.artist.required.x"
				    // also yields ("required", value).
				    return Tuple.create( Iterables.get(split, 2) , entry.getValue());
		}});
								
		// One TagPolicyConfiguration per tag, built lazily by transform on every iteration; both
		// parse steps call this method and get separately built values. Errors in setting values,
		// such as an unknown capitalisation name, surface during iteration, not when this method
		// returns.
		return transform(tagToConfig.asMap().entrySet(),
			(new Function<Entry<Tag, Collection<Tuple<String, String>>>, TagPolicyConfiguration>() {
				
				@Override
				public TagPolicyConfiguration apply(
						final Entry<Tag, Collection<Tuple<String, String>>> tagToConfigurations) {
					// Each call returns the configuration that the next call extends, so the
					// result of every step must be reassigned.
					TagPolicyConfiguration tagConfig = TagPolicyConfiguration.of(tagToConfigurations.getKey());
					tagConfig = tagConfig.autopopulate(parseBooleanConfig(tagToConfigurations.getValue(), AUTOPOPULATE));
					tagConfig = tagConfig.require(parseBooleanConfig(tagToConfigurations.getValue(), REQUIRED));
					tagConfig = tagConfig.capitalisation(parseCapitalisationConfig(tagToConfigurations.getValue(), CAPITALISATION));
					// Settings whose name is not one of PREDEFINED_KEYS become regex rules for
					// this tag.
					tagConfig = tagConfig.regexRules(parseRemainderRegexRulesConfig(tagToConfigurations.getKey(), filter(tagToConfigurations.getValue(), aPredicate(not(in(PREDEFINED_KEYS))))));					
					return tagConfig;
				}
			
				// The first matching setting wins; a missing setting or any value other than a
				// case-insensitive "true" gives false.
				private boolean parseBooleanConfig(
						Collection<Tuple<String, String>> configs, String config) {
					Iterable<Tuple<String, String>> autopopulateSettings = Iterables.filter(configs, aEquals(config));
					if (!Iterables.isEmpty(autopopulateSettings)) {
						return Boolean.parseBoolean(autopopulateSettings.iterator().next().b);
					}					
					return false;
				}				
								
				// A missing setting gives IGNORE, which makes parseForCapitalisationRules skip the
				// tag; a present value is converted by CapitalisationRule.valueOf using the exact
				// text.
				private CapitalisationRule parseCapitalisationConfig(
						Collection<Tuple<String, String>> configs,
						String config) {
					Iterable<Tuple<String, String>> capsSettings = filter(
							configs, aEquals(config));
					if (!Iterables.isEmpty(capsSettings)) {
						return CapitalisationRule.valueOf(capsSettings
								.iterator().next().b);
					}
					return CapitalisationRule.IGNORE;
		        }
				
				// Lazily turns each remaining setting into a rule named by the setting, with its
				// value converted by Option.valueOf, so "tag.artist.x=y" becomes rule "x" with
				// option "y".
				private Iterable<RegexScriptRule> parseRemainderRegexRulesConfig(
						final Tag tag,
						Iterable<Tuple<String, String>> configs) {
					return transform(configs, 
						new Function<Tuple<String, String>, RegexScriptRule>() {
							@Override
							public RegexScriptRule apply(
									Tuple<String, String> setting) {
								return RegexScriptRule.valueOf(setting.a, tag, Option.valueOf(setting.b));
							}
						});
				}				
			}));
	}	
		
	/**
	 * "disallowMissingTags=Artist,Genre" becomes "tag.artist.required=true" and
	 * "tag.genre.required=true", and then the old key is removed. Names are lowercased but not
	 * trimmed, and each update returns the configuration the next step builds on. Without the old
	 * key, the input is returned unchanged.
	 */
	public static MusicPolicyConfiguration updateLegacyMissingTagsConfiguration(MusicPolicyConfiguration configuration) {
		MusicPolicyConfiguration cfg = configuration;

		String property = configuration.getProperty("disallowMissingTags");
		if (property != null) {
			Iterable<String> tags = Splitter.on(",").split(property);
			for (String tag : tags) {
				cfg = cfg.updateProperty("tag." + tag.toLowerCase() + "." + REQUIRED, "true");
			}
			
			cfg = cfg.removeProperty("disallowMissingTags");
		}
		return cfg;
	}
	
	/**
	 * Uses the same enabled check and genre list as parseForAllowableGenre; it falls back to the
	 * given supplier when the check is off or the list is absent.
	 */
	public static Supplier<TagSource> createTagSourceSupplier(MusicPolicyConfiguration configuration,	Supplier<TagSource> tagSourceSupplier) {
		if (!isAllowableGenresEnabled(configuration)) {
			return tagSourceSupplier;
		}
		
		Optional<AllowableGenresCommand> optionalAllowableGenresCommand = createAllowableGenresCommand(configuration, tagSourceSupplier);
		if (optionalAllowableGenresCommand.isPresent()) {
			return optionalAllowableGenresCommand.get().asTagSourceSupplier();
		}
		
		return tagSourceSupplier;
	}

}
