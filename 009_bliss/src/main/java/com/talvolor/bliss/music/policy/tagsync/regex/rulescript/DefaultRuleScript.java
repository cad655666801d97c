/*
 * Holds raw rule-script text, parses it on first use and caches the result for configureRule and
 * appliesTo.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.google.common.base.Optional;

/**
 * Default implementation, exists simply to support lazy-loading of scripts.
 *
 */
public class DefaultRuleScript implements RegexRuleScript {
  
  private final String code;
  private Optional<RegexTagRuleScript> parsed;
  
  public DefaultRuleScript(String code) {
    this.code = code;
    this.parsed = Optional.absent();
  }

  @Override
  public TextualPolicyCommand configureRule(Tag tag, Option option) {
    // Reuses the cached parse if there is one, and hands the rule this class's loader.
    RegexTagRuleScript script = parse();
    return new RegexRuleScriptRule(tag, script, option, getClass().getClassLoader());
  }

  @Override
  public RegexTagRuleScript parse() {
    if (parsed.isPresent())
      return parsed.get();
    else {
      RegexTagRuleScript script = RegexTagRuleScript.parse(code);
      parsed = Optional.of(script);
      return parsed.get();
    }
  }

  @Override
  public boolean appliesTo(Tag tag) {
    RegexTagRuleScript script = parse();
    return script.appliesTo().contains(tag);
  }

}
