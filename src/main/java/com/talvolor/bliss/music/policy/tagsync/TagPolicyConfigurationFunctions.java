/*
 * Guava functions and a predicate over tag policy configurations and their regex script rules, for
 * use with Guava's collection transforms and filters. Most of them read one public field, while
 * AUTOPOPULATE returns a new configuration and leaves its input unchanged, because each setter
 * builds a fresh instance. loadable binds a set of regex rule scripts and checks each rule's name
 * against that set.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.LinkedReleaseSync;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.RegexScriptRule;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Set;

public class TagPolicyConfigurationFunctions {
		public static final Function<TagPolicyConfiguration, Tag> TAG = new Function<TagPolicyConfiguration, Tag>() {

			@Override
			public Tag apply(final TagPolicyConfiguration config) {
				return config.tag;
			}
		};
		
		public static final Function<TagPolicyConfiguration, CapitalisationRule> CAPITALISATION_RULE = new Function<TagPolicyConfiguration, CapitalisationRule>() {

			@Override
			public CapitalisationRule apply(final TagPolicyConfiguration config) {
				return config.capitalisationRule;
			}
		};
		
		public static final Function<TagPolicyConfiguration, LinkedReleaseSync> LINKED_RELEASES_SYNC = new Function<TagPolicyConfiguration, LinkedReleaseSync>() {

			@Override
			public LinkedReleaseSync apply(final TagPolicyConfiguration config) {
				return config.linkedReleaseSync;
			}
			
		};
		
		/**
		 * Hands back the configuration's own iterable rather than a copy.
		 */
		public static final Function<TagPolicyConfiguration, Iterable<RegexScriptRule>> REGEX_SCRIPT_RULES = new Function<TagPolicyConfiguration, Iterable<RegexScriptRule>>() {

			@Override
			public Iterable<RegexScriptRule> apply(final TagPolicyConfiguration config) {
				return config.regexRuleScriptRules;
			}
		};

		
		/**
		 * Builds a new configuration with autopopulate set to true and every other setting copied
		 * over, so input that already autopopulates still yields a new instance.
		 */
		public static final Function<TagPolicyConfiguration, TagPolicyConfiguration> AUTOPOPULATE = new Function<TagPolicyConfiguration, TagPolicyConfiguration>() {

			@Override
			public TagPolicyConfiguration apply(final TagPolicyConfiguration config) {
				return config.autopopulate(true);
			}
			
		};
		
		
		
		public static final class RegexScriptRuleFunctions {
			public static final Function<RegexScriptRule, String> NAME = new Function<RegexScriptRule, String>() {

				@Override
				public String apply(final RegexScriptRule rule) {
					return rule.name;
				}
			};
		}
		
		public static final class RegexScriptRulePredicates {
			/**
			 * The predicate keeps the set reference it is given and searches it again on each
			 * apply, so later changes to the set affect the result; a rule passes when at least
			 * one script in the set has the rule's name.
			 */
			public static final Predicate<RegexScriptRule> loadable(final Set<RegexRuleScript> regexRuleScriptSupplier) {
				return new Predicate<RegexScriptRule>() {

					@Override
					public boolean apply(final RegexScriptRule rule) {
						return rule.canLoad(regexRuleScriptSupplier);
					}
					
				};
			}
		}
	
	}
