package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.EmptyMusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.NullTextualPolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.LowerCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.SentenceCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.TitleCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.TitleCaseExceptClosedClassCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.UpperCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScriptPredicates;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * <p>User specified policy for a tag, and optionally all releases 
 * that have it present on it.
 *
 */
public class TagPolicyConfiguration {
	/**
	 * The tag this pertains to!
	 */
	public final Tag tag;
	
	/**
	 * Whether this tag <em>must</em> be stored on everything in the album.
	 */
	public final boolean required;
	
	/**
	 * Whether the value of the tag should be populated automatically.
	 */
	public final boolean autopopulate;
	
	/**
	 * The capitalisation rule to apply to the values.
	 */
	public final CapitalisationRule capitalisationRule;

	/**
	 * Any regex rules to apply
	 */
	public final Iterable<RegexScriptRule> regexRuleScriptRules;
	
	/**
	 * How this tag is synced across linked releases.
	 */
	public final LinkedReleaseSync linkedReleaseSync;
	
	/**
	 * How TagSync should behave when comparing values.
	 */
	public final Set<SyncOption> syncOptions;
	
	
	/**
	 * Refers to a regex rule script by name; the script is bound to the tag and option
	 * when a command is created.
	 * 
	 */
	public static class RegexScriptRule {
		/**
		 * Only the name is public; the tag and option are fixed at creation and used only when
		 * building a command.
		 */
		public final String name;
		private final Tag tag;
		private final RegexRuleScript.Option option;
		
		private RegexScriptRule(final String name, final Tag tag, final RegexRuleScript.Option option) {
			this.name = name;
			this.tag = tag;
			this.option = option;
		}
		
		/**
		 * Static factory; the constructor is private.
		 */
		public static RegexScriptRule valueOf (final String name, final Tag tag, final RegexRuleScript.Option option) {
			return new RegexScriptRule(name, tag, option);
		}
		
		
		public TextualPolicyCommand createCommand(final Set<RegexRuleScript> regexRuleScriptSupplier) {
			// Iterables.find throws NoSuchElementException when no script has this name, so check
			// canLoad first. If several scripts share the name, the first in set iteration order
			// wins.
			final RegexRuleScript script = Iterables.find(regexRuleScriptSupplier, RegexRuleScriptPredicates.nameIs(name));
			return script.configureRule(tag, option);
		}
		
		/**
		 * True when at least one supplied script has this rule's name.
		 */
		public boolean canLoad(final Set<RegexRuleScript> regexRuleScriptSupplier) {
			return !Iterables.isEmpty(Iterables.filter(regexRuleScriptSupplier, RegexRuleScriptPredicates.nameIs(name)));
		}
		
		/**
		 * Shows only the name; the tag and option are left out.
		 */
		public String toString() {
			return name;
		}
	}
	
	
	/**
	 * Empty by default, so values are compared exactly unless options are added.
	 */
	public enum SyncOption {
		IGNORE_PUNCTUATION,
		IGNORE_CAPITALISATION
	}
	
	/**
	 * Each constant except IGNORE overrides createCommand. A new constant without an override
	 * falls back to the no-op command.
	 */
	public enum CapitalisationRule {
		/** All words in lower case. */
		LOWER() {
			public TextualPolicyCommand createCommand(final Tag tag) {
				return new LowerCaseCapitalisationRule(tag);
			}
		}, 
		/** 
		 * All words lower case except the first letter at the beginning of the series of words. */
		SENTENCE() {
			public TextualPolicyCommand createCommand(final Tag tag) {
				return new SentenceCaseCapitalisationRule(tag);
			}
		}, 
		/** All words having first letter in caps. */
		TITLE() {
			public TextualPolicyCommand createCommand(final Tag tag) {
				return new TitleCaseCapitalisationRule(tag);
			}
		}, 
		/** Title case, except for closed class words. */
		TITLE_EXCEPT_CLOSED_CLASS() {
			public TextualPolicyCommand createCommand(final Tag tag) {
				return new TitleCaseExceptClosedClassCapitalisationRule(tag);
			}
		}, 
		/** All words in caps. */
		UPPER() {
			public TextualPolicyCommand createCommand(final Tag tag) {
				return new UpperCaseCapitalisationRule(tag);
			}
		}, 
		/** Do nothing */
		IGNORE; 
		
	
		/**
		 * Default used by IGNORE: a command that changes nothing.
		 */
		public TextualPolicyCommand createCommand(final Tag tag) {
			return NullTextualPolicyCommand.INSTANCE;
		}

		/**
		 * The rule's name as text, e.g. TITLE_EXCEPT_CLOSED_CLASS gives "title except closed class".
		 */
		public String friendlyName() {
			return name().toLowerCase().replace('_', ' ');
		}
		
		
	}
	
	
	/**
	 * UNSET is what of() starts with.
	 */
	public enum LinkedReleaseSync {
		SYNCED,
		IGNORE,
		UNSET;
	}
		
	/**
	 * Collections are stored by reference, as passed in. The with-style methods below reuse them
	 * in every new instance.
	 */
	private TagPolicyConfiguration(final Tag tag, final boolean required, final boolean autopopulate, 
			final CapitalisationRule capsRule,   
			final Iterable<RegexScriptRule> regexRuleScriptRules,
			final LinkedReleaseSync linkedReleaseSync,
			final Set<SyncOption> syncOptions) {
		this.tag = tag;
		this.required = required;
		this.autopopulate = autopopulate;
		this.capitalisationRule = capsRule;
		this.regexRuleScriptRules = regexRuleScriptRules;
		this.linkedReleaseSync = linkedReleaseSync;
		this.syncOptions = syncOptions;
	}
	
	
	/**
	 * Like the other setters below, returns a new configuration and leaves this one unchanged.
	 */
	public TagPolicyConfiguration autopopulate(final boolean autopopulate) {
		return new TagPolicyConfiguration(tag, required, autopopulate, capitalisationRule, 
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}
	
	public TagPolicyConfiguration require(final boolean require) {
		return new TagPolicyConfiguration(tag, require, autopopulate, capitalisationRule, 
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}
	
	public TagPolicyConfiguration capitalisation(final CapitalisationRule capsRule) {
		return new TagPolicyConfiguration(tag, required, autopopulate, capsRule, 
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}

	public TagPolicyConfiguration regexRules(final Iterable<RegexScriptRule> regexRuleScriptRules) {
		return new TagPolicyConfiguration(tag, required, autopopulate, capitalisationRule, 
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}

	public TagPolicyConfiguration linkedReleaseSync(final LinkedReleaseSync linkedReleaseSync) {
		return new TagPolicyConfiguration(tag, required, autopopulate, capitalisationRule,
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}
	
	public TagPolicyConfiguration syncOptions(final Set<SyncOption> syncOptions) {
		return new TagPolicyConfiguration(tag, required, autopopulate, capitalisationRule,
				regexRuleScriptRules, linkedReleaseSync, syncOptions);
	}
	
	/**
	 * Defaults: not required, not autopopulated, IGNORE capitalisation, no regex rules, UNSET
	 * linked-release sync and no sync options.
	 */
	public static TagPolicyConfiguration of(final Tag key) {
		
		return new TagPolicyConfiguration(key, false, false, CapitalisationRule.IGNORE, 
				ImmutableSet.<RegexScriptRule>of(), 
				LinkedReleaseSync.UNSET,
				ImmutableSet.<SyncOption>of());
	}

	/**
	 * The tag policy configuration that the parser reads back as this one: a key
	 * tag.&lt;tag&gt;.&lt;setting&gt; for each setting that differs from of(tag).
	 */
	public MusicPolicyConfiguration toMusicPolicyConfiguration() {
		final String prefix = "tag." + tag.name().toLowerCase() + ".";
		MusicPolicyConfiguration config = EmptyMusicPolicyConfiguration.forPolicy(TagSyncPolicy.NAME);
		if (required) {
			config = config.updateProperty(prefix + "required", "true");
		}
		if (autopopulate) {
			config = config.updateProperty(prefix + "autopopulate", "true");
		}
		if (capitalisationRule != CapitalisationRule.IGNORE) {
			config = config.updateProperty(prefix + "capitalisation", capitalisationRule.name());
		}
		if (linkedReleaseSync != LinkedReleaseSync.UNSET) {
			config = config.updateProperty(prefix + "sync", linkedReleaseSync.name());
		}
		if (!syncOptions.isEmpty()) {
			config = config.updateProperty(prefix + "syncOptions", Joiner.on(",").join(syncOptions));
		}
		for (final RegexScriptRule rule : regexRuleScriptRules) {
			config = config.updateProperty(prefix + rule.name, rule.option.name);
		}
		return config;
	}

	public String toString() {
		return MoreObjects.toStringHelper(getClass().getSimpleName())
				.addValue(tag)
				.add("required", required)
				.add("autopopulate", autopopulate)
				.addValue(capitalisationRule)
				.addValue(regexRuleScriptRules)
				.addValue(linkedReleaseSync)
				.addValue(syncOptions)
				.toString();
	}
	

}
