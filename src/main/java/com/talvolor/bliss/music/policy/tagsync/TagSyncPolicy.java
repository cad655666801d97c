/*
 * Turns a music policy configuration into tag checks for albums. updateConfiguration must run
 * first: it stores the configuration, clears both caches and returns a query modifier that asks
 * album queries to include the properties of required tags. enforce then parses the stored
 * configuration lazily into a multimap of textual commands, makes one assessor per command and
 * aggregates their parts into one tag compliance result. getAppliedComplianceAssessmentTypes and
 * describePolicies read the same stored configuration to report which checks apply. The regex rule
 * script supplier feeds both the parsing and the friendly names of script rules.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.PropertyKeyFunctions;
import com.talvolor.bliss.music.policy.AggregatedComplianceAssessor;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandAssessor;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.PolicyDescriptionContext;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScriptPredicates;
import com.talvolor.bliss.music.policy.tagsync.sync.MissingTagCompliancePart;
import com.talvolor.bliss.music.policy.tagsync.sync.Sync;
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.collections.Iterables2;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class TagSyncPolicy extends DefaultMusicPolicy {
	private static final Logger LOG = Logger.getLogger(TagSyncPolicy.class);

    /**
     * Derived from the fully qualified class name, so renaming or moving the class changes the
     * policy name.
     */
    public static final MusicPolicyName NAME = MusicPolicyName.valueOf(TagSyncPolicy.class.getName());
    public static final PolicyDescriptionContext CATEGORY = PolicyDescriptionContext.newInstance(NAME, PolicyDescriptionMsgs.ruleTitle());
    
    /**
     * Configuration property names and their accepted values; none of them is read inside this
     * class.
     */
    public static final String MISSING_TAGS_KEY                   = "disallowMissingTags";
    
    public static final String TRACK_NUMBER_FORMAT_KEY            = "trackNumberFormat";
    public static final String TRACK_NUMBER_FORMAT_IGNORE         = "ignore";
    public static final String TRACK_NUMBER_FORMAT_AUTO           = "auto";
    public static final String TRACK_NUMBER_FORMAT_ONE            = "one";
    public static final String TRACK_NUMBER_FORMAT_TWO            = "two";
    public static final String TRACK_NUMBER_FORMAT_THREE          = "three";
    public static final String TRACK_NUMBER_FORMAT_CHANGE_AUTOMATICALLY_KEY = "trackNumberFormatChangeAutomatically";
    
    public static final String ALLOWABLE_GENRES_ENABLED_KEY       = "allowableGenresEnabled";
    public static final String ALLOWABLE_GENRES_KEY               = "allowableGenres";
    
    public static final String TRACK_ARTIST_CONSOLIDATION_KEY       =   "trackArtistsPerAlbum";
    public static final String TRACK_ARTIST_CONSOLIDATION_ALLOW_VARYING = "allowVarying";
    public static final String TRACK_ARTIST_CONSOLIDATION_ENFORCE_ONE = "enforceOne";
    
    public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_KEY = "moveFeaturing";
    public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_TRUE = "true";
    public static final String TRACK_ARTIST_CONSOLIDATION_MOVE_FEATURING_FALSE = "false";
    
    public static final String STANDARD_ARTIST_KEY = "enforceStandardArtist";
    public static final String STANDARD_ARTIST_KEY_TRUE = "true";
    public static final String STANDARD_ARTIST_KEY_FALSE = "false";
    
    /**
     * Set only by updateConfiguration; the parsing, reporting and description methods all read it,
     * so they depend on that call having happened first.
     */
    private MusicPolicyConfiguration configuration;
	private final Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier;
    /**
     * Lazily filled caches: the parsed command multimap used by enforce, and the flattened tag
     * configuration list. Both are reset only in updateConfiguration, so they follow the most
     * recently stored configuration.
     */
    private Optional<Multimap<Tag, ? extends TextualPolicyCommand>> cachedParsedConfig = Optional.absent();
    private Optional<? extends Iterable<TagPolicyConfiguration>> tagPolicyConfiguration = Optional.absent();

    public TagSyncPolicy(final Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier) {
    	this.regexRuleScriptSupplier = regexRuleScriptSupplier;
    }
    
    @Override
    public PolicyCommand enforce() {
        // Each enforcement builds a fresh aggregator over the cached commands; the combiner wraps
        // the collected parts in a TagComplianceFromParts with an empty name, and the whole is
        // passed through onlyDefinites.
        return ToleranceAutomaticFixerPolicyCommand.onlyDefinites(new AggregatedComplianceAssessor<>(getExtantTagPolicies(), completed -> new TagComplianceFromParts("", completed.parts)));
    }

	private Iterable<? extends Assessor<Compliance<TagComplianceAssessmentPart>>> getExtantTagPolicies() {
		// Parses at most once per stored configuration; later calls reuse the multimap until
		// updateConfiguration clears it.
		if (!this.cachedParsedConfig.isPresent()) {
			this.cachedParsedConfig = Optional.of(parseTagPolicyConfiguration());
		}
		final Multimap<Tag, ? extends TextualPolicyCommand> multimap = this.cachedParsedConfig.get();
		// Iterables.transform returns a lazy view, so each iteration of the result converts the
		// multimap's values to assessors anew.
		return Iterables.transform(multimap.values(), PolicyCommandAssessor.fromPolicyCommand());
	}

	@Override
	public String getFriendlyName() {
		return "Music information";
	}
	
    private void updateMissingTagOptions() {
        // Locks on the class object, so this section is serialised across all instances, not only
        // this one.
        synchronized (TagSyncPolicy.class) {
            final Properties oldConfigProps = configuration.getProperties();
            final MusicPolicyConfiguration updateLegacyMissingTagsConfiguration = TagPolicyConfigurationParser.updateLegacyMissingTagsConfiguration(configuration);
            // A difference between the properties before and after the legacy missing-tags update
            // means legacy options were present; here that is only logged.
            if (!updateLegacyMissingTagsConfiguration.getProperties().equals(oldConfigProps)) {
                LOG.warn("Found legacy options, will ignore: " + oldConfigProps);
            }
        }
    }
    
	@Override
	public QueryModifier updateConfiguration(final MusicPolicyConfiguration configuration) {
	    this.configuration = configuration;
		// Both caches must be cleared before parseTagPolicyConfig runs below, because that method
		// returns any cached list without looking at its argument; otherwise the query would use
		// the previous configuration's tags.
		this.cachedParsedConfig = Optional.absent();
		this.tagPolicyConfiguration = Optional.absent();
        updateMissingTagOptions();
		// Required tag configurations become tags, then property keys. The chain is lazy over the
		// cached immutable list, so it is re-evaluated on each modify call but never sees a later
		// configuration.
		final Iterable<TagPolicyConfiguration> reqdTags = Iterables.filter(parseTagPolicyConfig(configuration), TagPolicyConfigurationPredicates.REQUIRED);
        final Iterable<Tag> tags = Iterables.transform(reqdTags, TagPolicyConfigurationFunctions.TAG);
		final Iterable<PropertyKey<?>> propertyKeys = Iterables.transform(tags, PropertyKeyFunctions.FOR_TAG);
		
	    return new QueryModifier() {
            @Override
            public AlbumQuery modify(final AlbumQuery query) {
            	// Every required tag's property key is added to the query through
            	// Properties.noPostProcessing; with no required tags the array is empty.
            	return query.include(com.talvolor.bliss.music.info.Properties.noPostProcessing(Iterables.toArray(propertyKeys, PropertyKey.class)));
            }
	    };
	}
	
	private Iterable<TagPolicyConfiguration> parseTagPolicyConfig(final MusicPolicyConfiguration configuration) {
        // Memoised: the argument is used only when the cache is empty, and the result is copied
        // into an ImmutableList so repeated iteration sees a stable snapshot.
        if (this.tagPolicyConfiguration.isPresent()) {
            return this.tagPolicyConfiguration.get();
        }
        this.tagPolicyConfiguration = Optional.of(ImmutableList.copyOf(TagPolicyConfigurationParser.getTagPolicyConfiguration(configuration)));
        return this.tagPolicyConfiguration.get();
	}

    private Multimap<Tag, ? extends TextualPolicyCommand> parseTagPolicyConfiguration() {
        // Each time the parser asks for scripts, the method reference delegates to
        // regexRuleScriptSupplier.get.
        return TagPolicyConfigurationParser.parse(this.configuration, regexRuleScriptSupplier::get);
    }

	@Override
	public void validateConfiguration(MusicPolicyConfiguration config) {
	}

	@Override
	public PolicyContext getContext(Platform platform) {
		return NullPolicyContext.INSTANCE;
	}
	
	@Override
	public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
		// Identifiers are added in a fixed order: missing tags, sync, case rule, regex scripts,
		// genre, then track number format. Each appears only when its condition holds.
		ImmutableList.Builder<ComplianceAssessmentIdentification> builder = ImmutableList.builder();
		
		Iterable<TagPolicyConfiguration> config = parseTagPolicyConfig(this.configuration);
		if (!Iterables.isEmpty(Iterables.filter(config, TagPolicyConfigurationPredicates.REQUIRED))) {
			builder = builder.add(MissingTagCompliancePart.CAP_ID);
		}
		
		if (!Iterables.isEmpty(Iterables.filter(config, TagPolicyConfigurationPredicates.SYNCED))) {
			builder = builder.add(Sync.CAP_ID);
		}
		if (!Iterables.isEmpty(Iterables.filter(config, TagPolicyConfigurationPredicates.CASE_RULE_EXISTS))) {
			builder = builder.add(ComplianceAssessmentIdentification.valueOf("CaseRule").withSummary("Incorrect capitalisation"));
		}
		
		if (!Iterables.isEmpty(Iterables.filter(config, TagPolicyConfigurationPredicates.REGEX_RULE_SCRIPTS_EXIST))) {
			// Flattens the regex script rules of every tag and keeps the first rule per name.
			// Example: tags A and B both naming rule X give one X; one supplied script named X
			// then adds one identifier with its friendly name, and no such script adds none.
			final Iterable<TagPolicyConfiguration.RegexScriptRule> allConfigs = Iterables.concat(Iterables.transform(config, TagPolicyConfigurationFunctions.REGEX_SCRIPT_RULES));
			final Iterable<TagPolicyConfiguration.RegexScriptRule> uniqueRules = Iterables2.distinctKeepFirst(allConfigs, TagPolicyConfigurationFunctions.RegexScriptRuleFunctions.NAME);
			
			for (final TagPolicyConfiguration.RegexScriptRule rule : uniqueRules) {
				// Each supplied script with a matching name adds an entry, so two scripts sharing
				// a name yield two identifiers; the script is parsed here only to read its
				// friendly name.
				for (final RegexRuleScript script : Iterables.filter(this.regexRuleScriptSupplier.get(), RegexRuleScriptPredicates.nameIs(rule.name))) {
					builder = builder.add(ComplianceAssessmentIdentification.valueOf(rule.name).withSummary(script.parse().friendlyName()));
				}
			}
		}
		
		if (TagPolicyConfigurationParser.isAllowableGenresEnabled(this.configuration)) {
			builder = builder.add(ComplianceAssessmentIdentification.valueOf("Genre").withSummary("Non-canonical genres"));
		}
		
		if (TagPolicyConfigurationParser.isTrackNumberFormatEnabled(this.configuration)) {
			builder = builder.add(TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart.CAP_ID);
		}
		
		return builder.build();
	}

	@Override
	public MusicPolicyDescriptions describePolicies() {
		// Describes the stored configuration, handing the script supplier through unchanged.
		return TagPolicyConfigurationParser.describePolicies(this.configuration, this.regexRuleScriptSupplier);
	}
}
