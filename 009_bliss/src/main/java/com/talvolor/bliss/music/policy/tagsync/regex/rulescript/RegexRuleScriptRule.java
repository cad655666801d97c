/*
 * Turns a parsed regex rule script into a policy command for one tag and one named option. The
 * script's rule name becomes the compliance name. The option supplies both the readable
 * description and the find/replace pairs that the parent command passes to its script builder.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.music.policy.tagsync.rulescript.RuleScriptWriterPolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.regex.FindAndReplace;
import com.talvolor.bliss.policy.parsed.regex.RegexTagRuleScript;
import com.talvolor.bliss.policy.parsed.regex.ScriptOption;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import scala.collection.JavaConversions;

/**
 * A rule that runs a regular expression transform based on a script
 * 
 */
class RegexRuleScriptRule extends RuleScriptWriterPolicyCommand {
  
  private final RegexTagRuleScript script;
  private final RegexRuleScript.Option option;
  private final ClassLoader classLoader;
  
  public RegexRuleScriptRule(Tag tag, RegexTagRuleScript script, RegexRuleScript.Option option, ClassLoader classLoader) {
    super(tag, script.ruleName());
    this.script = script;
    this.option = option;
    this.classLoader = classLoader;
  }
  
  @Override
  protected String getFriendlyName() {
    // Lower-cases the option name and turns underscores into spaces, so TITLE_CASE becomes title
    // case.
    return CharMatcher.anyOf("_").replaceFrom(option.name.toLowerCase(), " ");
  }

  @Override
  protected Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace() {
    // Takes each script option returned for this option's name, converts each of its find/replace
    // pairs to the builder's FindAndReplace type, and flattens them into one sequence in script
    // order. Guava's transform and concat return lazy views, so the conversion runs again on each
    // iteration.
    return Iterables.concat(Iterables.transform(JavaConversions.asJavaIterable(script.findRegexesFor(option.name)), 
                            new Function<ScriptOption, Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace>>() {
      public Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> apply(ScriptOption scriptOption) {
        return Iterables.transform(JavaConversions.asJavaIterable(scriptOption.findAndReplacePairs()), 
                                                   new Function<FindAndReplace, RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace>() {
          @Override
          public RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace apply(FindAndReplace pair) {
            return RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find(pair.find()).replaceWith(pair.replace());
          }
        });
      }
    }));     
  }
  
  @Override
  protected ClassLoader getClassLoader() {
    return classLoader;
  }

}
