/*
 * Keeps a rule script's source text, parses it once on first use, and reuses that parse both to
 * check whether a tag is covered and to build a policy command for a tag.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.music.policy.PolicyDescription;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommandDescribingWrapper;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class DefaultRuleScript implements RegexRuleScript {
	private final String code;
	/**
	 * Absent until the first parse() call stores the result.
	 */
	private Optional<RegexTagRuleScript> parsed;

	public DefaultRuleScript(String code) {
		this.code = code;
		parsed = Optional.absent();
	}
	@Override
	public TextualPolicyCommand configureRule(Tag tag, RegexRuleScript.Option option) {
		RegexTagRuleScript script = parse();
		// The wrapper gets an empty description list.
		return new TextualPolicyCommandDescribingWrapper(new RegexRuleScriptRule(tag, script, option, getClass().getClassLoader()), ImmutableList.<PolicyDescription>of());
	}

	@Override
	public RegexTagRuleScript parse() {
		if (parsed.isPresent()) {
			return parsed.get();
		}
		// If parsing throws, the cache stays absent, so the next call tries again.
		RegexTagRuleScript script = RegexTagRuleScript.parse(code);
		parsed = Optional.of(script);
		return parsed.get();
	}

	@Override
	public boolean appliesTo(Tag tag) {
		RegexTagRuleScript script = parse();
		return script.appliesTo().contains(tag);
	}
}
