package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.talvolor.bliss.policy.parsed.regex.ScriptOption;

/**
 * A script that configures a regex rule
 * 
 */
public interface RegexRuleScript {
  /**
   * Configures a rule to correct a specified tag
   * @param tag the tag to fix
   * @param option the option to use for that tag
   * @return returns a textual policy command for applying the rule
   */
  TextualPolicyCommand configureRule(Tag tag, Option option);
  
  /**
   * Parses the script
   * @return the script
   */
  RegexTagRuleScript parse();
  
  /**
   * True if this script applies to the provided tag as one of its options
   * @param tag the tag to check 
   * @return true iff this tag is fixed by this script with some option
   */
  boolean appliesTo(Tag tag);
  
  // Abstracts away the difference between option choices given by name
  // and those specified within the script itself.
  public static class Option {
    /**
     * Only the name is kept. The rule later looks up the script's regexes by this name, so nothing
     * else from a ScriptOption is carried.
     */
    public final String name;
    
    /**
     * Private, so instances come only from valueOf. Equality is identity, because equals is not
     * overridden.
     */
    private Option(String name) {
      this.name = name;
    }
    
    public static Option valueOf(String name) {
      return new Option(name);
    }
    
    public static Option valueOf(ScriptOption option) {
      return new Option(option.name());
    }
  }
  
}
