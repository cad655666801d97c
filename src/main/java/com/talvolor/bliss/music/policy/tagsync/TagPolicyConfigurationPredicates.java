/*
 * Guava predicates over TagPolicyConfiguration. Each reads one field to decide whether a given tag
 * check is turned on, so a collection of configurations can be filtered with them.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.LinkedReleaseSync;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/**
 * Which checks a tag's configuration turns on.
 */
public final class TagPolicyConfigurationPredicates {

	/**
	 * Holds only constants and is not instantiable.
	 */
	private TagPolicyConfigurationPredicates() {
	}

	public static final Predicate<TagPolicyConfiguration> REQUIRED = new Predicate<TagPolicyConfiguration>() {
		@Override
		public boolean apply(final TagPolicyConfiguration config) {
			return config.required;
		}
	};

	public static final Predicate<TagPolicyConfiguration> SYNCED = new Predicate<TagPolicyConfiguration>() {
		@Override
		public boolean apply(final TagPolicyConfiguration config) {
			// Only LinkedReleaseSync.SYNCED counts. Any other value, null included, gives false.
			return config.linkedReleaseSync == LinkedReleaseSync.SYNCED;
		}
	};

	public static final Predicate<TagPolicyConfiguration> CASE_RULE_EXISTS = new Predicate<TagPolicyConfiguration>() {
		@Override
		public boolean apply(final TagPolicyConfiguration config) {
			// A null rule and IGNORE both mean there is no case rule.
			return config.capitalisationRule != null && config.capitalisationRule != CapitalisationRule.IGNORE;
		}
	};

	public static final Predicate<TagPolicyConfiguration> REGEX_RULE_SCRIPTS_EXIST = new Predicate<TagPolicyConfiguration>() {
		@Override
		public boolean apply(final TagPolicyConfiguration config) {
			// True only for a non-null, non-empty collection of regex rule scripts. The null check
			// runs first, so Iterables.isEmpty never receives null.
			return config.regexRuleScriptRules != null && !Iterables.isEmpty(config.regexRuleScriptRules);
		}
	};
}
