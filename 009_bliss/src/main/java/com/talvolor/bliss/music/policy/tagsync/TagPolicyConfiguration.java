/*
 * Describes how one tag should be policed: whether it is required or auto-populated, which
 * capitalisation rule applies and which named regex scripts to run. Instances are immutable. The
 * of method gives the defaults, and each setter-style method returns a new copy with one value
 * changed and the same tag. The capitalisation enum and the regex rule entries each turn their
 * setting into a TextualPolicyCommand for the tag, the latter by looking up a script by name in a
 * supplied set.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.policy.NullTextualPolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.LowerCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.SentenceCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.TitleCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.TitleCaseExceptClosedClassCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.capitalisation.UpperCaseCapitalisationRule;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript.Option;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

import static com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScriptPredicates.nameIs;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;

public class TagPolicyConfiguration {
    public final Tag tag;
    public final boolean required;
    public final boolean autopopulate;
    public final CapitalisationRule capitalisationRule;
    /**
     * Stored as given with no copy; of starts it as an empty immutable set.
     */
    public final Iterable<RegexScriptRule> regexRuleScriptRules;


    /**
     * Each constant except IGNORE overrides createCommand with its own capitalisation command;
     * IGNORE falls back to the default method and yields the shared null command.
     */
    public enum CapitalisationRule {

        LOWER {
            @Override
            public TextualPolicyCommand createCommand(Tag tag) {
                return new LowerCaseCapitalisationRule(tag);
            }
        },
        SENTENCE {
            @Override
            public TextualPolicyCommand createCommand(Tag tag) {
                return new SentenceCaseCapitalisationRule(tag);
            }
        },
        TITLE {
            @Override
            public TextualPolicyCommand createCommand(Tag tag) {
                return new TitleCaseCapitalisationRule(tag);
            }
        },
        TITLE_EXCEPT_CLOSED_CLASS {
            @Override
            public TextualPolicyCommand createCommand(Tag tag) {
                return new TitleCaseExceptClosedClassCapitalisationRule(tag);
            }
        },
        UPPER {
            @Override
            public TextualPolicyCommand createCommand(Tag tag) {
                return new UpperCaseCapitalisationRule(tag);
            }
        },
        IGNORE;

        /**
         * Returns the shared null command, so an ignored tag still gets a command object rather
         * than null.
         */
        public TextualPolicyCommand createCommand(Tag tag) {
            return NullTextualPolicyCommand.INSTANCE;
        }
    }

    /**
     * Names a regex rule script and the tag and option it should be configured with; the script
     * itself is resolved later from a set passed in.
     */
    public static class RegexScriptRule {
        public final String name;
        private final Tag tag;
        private final Option option;

        private RegexScriptRule(String name, Tag tag, Option option) {
            this.name = name;
            this.tag = tag;
            this.option = option;
        }

        public static RegexScriptRule valueOf(String name, Tag tag, Option option) {
            return new RegexScriptRule(name, tag, option);
        }

        public TextualPolicyCommand createCommand(Set<RegexRuleScript> regexRuleScriptSupplier) {
            // Guava's find returns the first script whose name matches and throws
            // NoSuchElementException when none does, so canLoad should be checked first.
            RegexRuleScript script = find(regexRuleScriptSupplier, nameIs(name));
            return script.configureRule(tag, option);
        }

        public boolean canLoad(Set<RegexRuleScript> regexRuleScriptSupplier) {
            // True when at least one script in the set has this name, the same condition
            // createCommand needs to succeed.
            return !Iterables.isEmpty(filter(regexRuleScriptSupplier, nameIs(name)));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private TagPolicyConfiguration(Tag tag, boolean required, boolean autopopulate, CapitalisationRule capsRule, Iterable<RegexScriptRule> regexRuleScriptRules) {
        this.tag = tag;
        this.required = required;
        this.autopopulate = autopopulate;
        this.capitalisationRule = capsRule;
        this.regexRuleScriptRules = regexRuleScriptRules;
    }

    public TagPolicyConfiguration autopopulate(boolean autopopulate) {
        // Like the other copy methods, keeps the tag and every other field and leaves this
        // instance unchanged.
        return new TagPolicyConfiguration(tag, required, autopopulate, this.capitalisationRule, this.regexRuleScriptRules);

    }

    public TagPolicyConfiguration require(boolean require) {
        return new TagPolicyConfiguration(tag, require, autopopulate, this.capitalisationRule, this.regexRuleScriptRules);
    }

    public TagPolicyConfiguration capitalisation(CapitalisationRule capsRule) {
        return new TagPolicyConfiguration(tag, required, autopopulate, capsRule, this.regexRuleScriptRules);
    }

    public TagPolicyConfiguration regexRules(Iterable<RegexScriptRule> regexRuleScriptRules) {
        return new TagPolicyConfiguration(tag, required, autopopulate, this.capitalisationRule, regexRuleScriptRules);
    }

    public static TagPolicyConfiguration of(Tag key) {
        // Defaults: not required, not auto-populated, capitalisation ignored and no regex rules.
        return new TagPolicyConfiguration(key, false, false, CapitalisationRule.IGNORE, ImmutableSet.<RegexScriptRule>of());
    }
}
