/*
 * Builds a tag-rewrite policy command from one option of a parsed regex rule script. The option's
 * name gives the human-readable label. The script's find/replace pairs for that option become the
 * replacement list. The inherited execute path then turns both into a rule script for the tag. The
 * script's rule name is passed up as the compliance assessment part name, and resources load
 * through the class loader given to the constructor.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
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

@PolicyCommandOrdering(order = 50)
class RegexRuleScriptRule extends RuleScriptWriterPolicyCommand {

    /**
     * Parsed script holding, per option name, the regex options whose find/replace pairs this rule
     * applies.
     */
    private final RegexTagRuleScript script;
    private final RegexRuleScript.Option option;
    /**
     * Returned by getClassLoader in place of the base class default, which is the loader of this
     * class itself.
     */
    private final ClassLoader classLoader;

    public RegexRuleScriptRule(Tag tag, RegexTagRuleScript script, RegexRuleScript.Option option, ClassLoader classLoader) {
        super(tag, script.ruleName());

        this.script = script;
        this.option = option;
        this.classLoader = classLoader;
    }

    @Override
    protected String getFriendlyName() {
        // Lower-cases the option name and turns each underscore into a space, so an option named
        // "TITLE_CASE" is labelled "title case" in reasons and target descriptions.
        return CharMatcher.anyOf("_").replaceFrom(option.name.toLowerCase(), " ");
    }

    @Override
    protected Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace() {

        // Flattens two levels: every ScriptOption found for this option name contributes its own
        // pairs, and concat joins them in order. Guava's transform and concat are lazy views, so
        // the conversion runs again each time the result is iterated.
        return Iterables.concat(Iterables.transform(JavaConversions.asJavaIterable(script.findRegexesFor(option.name)), new Function<ScriptOption, Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace>>() {
            @Override
            public Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> apply(ScriptOption scriptOption) {
                return Iterables.transform(JavaConversions.asJavaIterable(scriptOption.findAndReplacePairs()), new Function<FindAndReplace, RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace>(){

                    @Override
                    public RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace apply(FindAndReplace pair) {
                        // Converts one parsed pair into the builder's FindAndReplace type, keeping
                        // its find and replace parts as they are.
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
