/*
 * Gives a Guava predicate that keeps scripts whose parsed rule name exactly equals the given name;
 * each test calls parse on the script.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.google.common.base.Predicate;

/**
 * Filters against scripts
 * 
 */
public class RegexRuleScriptPredicates {

  public static Predicate<RegexRuleScript> nameIs(final String name) {
    return new Predicate<RegexRuleScript>() {
      @Override
      public boolean apply(RegexRuleScript script) {
        return script.parse().ruleName().equals(name);
      }
    };
  }
}
