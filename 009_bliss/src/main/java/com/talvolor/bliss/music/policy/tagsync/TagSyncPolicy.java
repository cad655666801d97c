/*
 * A music policy that checks album tags against configured rules and reports which kinds of
 * compliance assessment it can produce. enforce builds a per-tag assessor from two inputs: a
 * tag-to-command multimap parsed from the current configuration, and a missing-tag command. The
 * result is passed through onlyDefinites. The configuration field is read by enforce and
 * getAppliedComplianceAssessmentTypes, so updateConfiguration must have been called first. Reading
 * the missing-tag options can rewrite legacy settings, store them through the platform's
 * configuration provider and swap the field to the rewritten configuration.
 */
package com.talvolor.bliss.music.policy.tagsync;

import static com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand.onlyDefinites;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationFunctions.REGEX_SCRIPT_RULES;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser.getTagPolicyConfiguration;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser.isAllowableGenresEnabled;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser.isTrackNumberFormatEnabled;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationPredicates.CASE_RULE_EXISTS;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationPredicates.REGEX_RULE_SCRIPTS_EXIST;
import static com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationPredicates.REQUIRED;
import static com.talvolor.collections.Iterables2.distinctKeepFirst;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Iterables.transform;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.RegexScriptRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationFunctions.RegexScriptRuleFunctions;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScriptPredicates;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class TagSyncPolicy extends DefaultMusicPolicy {
	private static final Logger LOG = Logger.getLogger(TagSyncPolicy.class);
	
	public final static MusicPolicyName NAME = MusicPolicyName.valueOf(TagSyncPolicy.class.getName());
	
	public static final String MISSING_TAGS_KEY = "disallowMissingTags";
	public static final String TRACK_NUMBER_FORMAT_KEY = "trackNumberFormat";
	
	public static final String TRACK_NUMBER_FORMAT_IGNORE = "ignore";
	public static final String TRACK_NUMBER_FORMAT_AUTO = "auto";
	public static final String TRACK_NUMBER_FORMAT_ONE = "one";
	public static final String TRACK_NUMBER_FORMAT_TWO = "two";
	public static final String TRACK_NUMBER_FORMAT_THREE = "three";
	
	public static final String TRACK_NUMBER_FORMAT_CHANGE_AUTOMATICALLY_KEY = "trackNumberFormatChangeAutomatically";
	
	public static final String ALLOWABLE_GENRES_ENABLED_KEY = "allowableGenresEnabled";
	public static final String ALLOWABLE_GENRES_KEY = "allowableGenres";
	
	public static final String TRACK_ARTIST_CONSOLIDATION_KEY = "trackArtistsPerAlbum";
	public static final String TRACK_ARTIST_CONSOLIDATION_ALLOW_VARYING = "allowVarying";	
	public static final String TRACK_ARTIST_CONSOLIDATION_ENFORCE_ONE = "enforceOne";
	public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_KEY = "moveFeaturing";
	public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_TRUE = "true";
	public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_FALSE = "false";
	
	public static final String STANDARD_ARTIST_KEY = "enforceStandardArtist";
	public static final String STANDARD_ARTIST_KEY_TRUE = "true";
	public static final String STANDARD_ARTIST_KEY_FALSE = "false";

	/**
	 * Not final: it is replaced by updateConfiguration, including the call made from
	 * getMissingTagOptions after a legacy rewrite is stored.
	 */
	private MusicPolicyConfiguration configuration;

	/**
	 * Neither supplier is read here; both are handed to TagPolicyConfigurationParser on each use,
	 * together with the configuration current at that time.
	 */
	private final Supplier<TagSource> tagSourceSupplier;
	private final Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier;
	
	public TagSyncPolicy(final Supplier<TagSource> tagSourceSupplier, final Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier) {
		this.tagSourceSupplier = tagSourceSupplier;	
		this.regexRuleScriptSupplier = regexRuleScriptSupplier;		
	}
	
	@Override
	public PolicyCommand enforce() {
		// Java evaluates the arguments left to right. So the tag policies are parsed from the
		// configuration before getMissingTagOptions can replace it with a rewritten legacy
		// configuration.
		return onlyDefinites(getPlatform(), 
				new PerTagComplianceAssessor(
						getExtantTagPolicies(),
						new MissingTagSyncCommand(getTagSource(), getMissingTagOptions())));	
	}

	private Multimap<Tag, ? extends TextualPolicyCommand> getExtantTagPolicies() {
		// copyOf takes an immutable snapshot of the parser's multimap, so the assessor keeps the
		// commands built from this configuration.
		return ImmutableMultimap
						.copyOf(TagPolicyConfigurationParser.parse(configuration, getTagSource(), regexRuleScriptSupplier, getPlatform()));
	}

	/**
	 * A new supplier is created on every call from whatever configuration is current, so enforce
	 * asks for two independent ones.
	 */
	private Supplier<TagSource> getTagSource() {
		return TagPolicyConfigurationParser.createTagSourceSupplier(configuration, tagSourceSupplier);
	}

	public String getFriendlyName() {
		return "Music information";
	}

	/**
	 * Returns the tag policy entries used for missing-tag checks, after first migrating legacy
	 * missing-tag settings if any exist.
	 */
	private Iterable<TagPolicyConfiguration> getMissingTagOptions() {
		// The lock is on the class, not the instance, so the compare-and-store sequence runs one
		// at a time across all TagSyncPolicy objects.
		synchronized (TagSyncPolicy.class) {
			final Properties oldConfigProps = configuration.getProperties();
			final MusicPolicyConfiguration updateLegacyMissingTagsConfiguration = TagPolicyConfigurationParser.updateLegacyMissingTagsConfiguration(configuration);
			// A store only happens when the legacy rewrite changed the properties. A configuration
			// that is already current causes no write.
			if (!updateLegacyMissingTagsConfiguration.getProperties().equals(oldConfigProps)) {
				try {
					getPlatform()
						.getClient()
						.getConfigurationProvider()
						.store(
								getName(), 
								updateLegacyMissingTagsConfiguration);
					// The field is swapped only after a successful store. On IOException the old
					// configuration stays, the error is logged, and the next call attempts the
					// rewrite again.
					this.updateConfiguration(updateLegacyMissingTagsConfiguration);
				} catch (IOException e) {
					LOG.error("Failed to update settings", e);
				}
			}
		}
		// This reads the field after any swap above, outside the lock, so it sees the rewritten
		// settings when the store succeeded.
		return getTagPolicyConfiguration(configuration);
	}

	@Override
	public void updateConfiguration(final MusicPolicyConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * No checks are made here; every configuration passes.
	 */
	public void validateConfiguration(final MusicPolicyConfiguration config) {
	}

	@Override
	public PolicyContext getContext() {
		return NullPolicyContext.INSTANCE;
	}

	/**
	 * Entries are added in a fixed order: missing tags, case rule, regex scripts, genre, track
	 * number format. Each category except regex scripts appears at most once, and only when its
	 * condition holds.
	 */
	@Override
	public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
		ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.builder();
		final Iterable<TagPolicyConfiguration> config = getTagPolicyConfiguration(configuration);
		if (!isEmpty(filter(config, REQUIRED))) {
			builder = builder.add(MissingTagCompliancePart.CAP_ID);
		}
		
		if (!isEmpty(filter(config, CASE_RULE_EXISTS))) {
			builder = builder.add(ComplianceAssessmentIdentification.valueOf("CaseRule").withSummary("Incorrect capitalisation"));
		}
		
		if (!isEmpty(filter(config, REGEX_RULE_SCRIPTS_EXIST))) {
			// Each configuration entry's regex rules are flattened into one sequence. Keeping the
			// first rule per name means two tags that both use rule "X" contribute "X" once.
			final Iterable<RegexScriptRule> allConfigs = concat(transform(config, REGEX_SCRIPT_RULES));
			final Iterable<RegexScriptRule> uniqueRules = distinctKeepFirst(allConfigs, RegexScriptRuleFunctions.NAME);
			for (RegexScriptRule rule : uniqueRules) {
				// The script set is fetched again for every rule. A rule with no script of the
				// same name adds nothing, and two scripts sharing that name add two entries with
				// the same id.
				for (RegexRuleScript script : filter(regexRuleScriptSupplier.get(), RegexRuleScriptPredicates.nameIs(rule.name))) {
					// The script is parsed here only to obtain its friendly name for the summary.
					builder = builder.add(ComplianceAssessmentIdentification.valueOf(rule.name).withSummary(script.parse().friendlyName()));	
				}				
			}
		}
		
		// These two checks read the raw configuration through the parser's helpers rather than the
		// parsed entry list used above.
		if(isAllowableGenresEnabled(configuration)){
			builder = builder.add(ComplianceAssessmentIdentification.valueOf("Genre").withSummary("Non-canonical genres"));			
		}
		if(isTrackNumberFormatEnabled(configuration)){
			builder = builder.add(TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart.CAP_ID);			
		}
		return builder.build();
	}
}
