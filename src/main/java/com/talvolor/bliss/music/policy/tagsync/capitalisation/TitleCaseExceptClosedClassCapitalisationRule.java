/*
 * Title case that keeps closed-class words such as "of" and "the" in lower case except at the
 * start of the title or after punctuation. The patterns use IGNORE to leave those words and the
 * media labels out of word capitalising. The first pattern spells the closed-class words out again
 * inline, so that list must change together with CLOSED_CLASS.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringFunctions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

public class TitleCaseExceptClosedClassCapitalisationRule extends CapitalisationRule {

    private static final Set<String> CLOSED_CLASS = ImmutableSet.of("A", "An", "And", "As", "At", "But",
            "By", "De", "Et", "For",
            "From", "In", "Into", "La", "Le",
            "Nor", "Of", "Off", "On", "Onto", "Or", "So", "Than", "The", "To", "Upon",
            "Von", "With");

    /**
     * Mixes plain words with the regex fragments from IGNORE_MEDIA_LABELS, so it only means
     * something once joined into a pattern.
     */
    private static final Set<String> IGNORE = ImmutableSet.<String>builder()
            .addAll(CLOSED_CLASS)
            .addAll(IGNORE_MEDIA_LABELS)
            .build();


    public TitleCaseExceptClosedClassCapitalisationRule(Tag tag) {
        super(tag);
    }

    @Override
    protected String getFriendlyName() {
        return "title case, except closed class words";
    }


    @Override
    protected Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace() {
        // The first pattern needs whitespace after the word and no bracket or hyphen right after
        // that, so a title's last word keeps its capital: "Tales Of The City" becomes "Tales of
        // the City". A "." counts as punctuation only when it does not end a run like "E.M", so
        // "R.E.M. And Friends" still gives "and". Groups 2 and 3 of the second and third patterns
        // sit inside a lookahead, hence the replacements start at $4; "HeLLo" becomes "Hello".
        return ImmutableList.of(
                //Lowercase closed class words, unless they follow punctuation
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(?<!&|:|;|-|/|!|(?<![A-Z]\\.[A-Z])\\." +
                        "|\\?|\\+)(\\s+\\b(?!(" + Joiner.on("|").join(Iterables.transform(IGNORE, StringFunctions.TO_LOWER_CASE)) + "))" +
                        "(?i)(A|An|And|As|At|But|By|De|Et|For|From|In|Into|La|Le|Nor|Of|Off|On|Onto|Or|So|Than|The|To|Upon|Von|With)(?=\\s)" +
                        "(?!\\s[\\-\\(\\)\\[\\]{}]))")
                        .replaceWith("\\L$1\\E"),
                //First character of each word, including words following any bracket
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(^|\\s|[\\(\\[\\{])(?!(?i)(" + Joiner.on("|").join(IGNORE) + ")(\\s|$))([a-z])([\\S]*)")
                        .replaceWith("$1\\U$4\\E\\L$5\\E"),
                //Lowercase later capitals in mixed case words
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(^|\\s)(?!(?i)(" + Joiner.on("|").join(IGNORE) + ")(\\s|$))((?!" +
                        Joiner.on("|").join(COMMON_FAMILY_NAME_PREFIXES) + "|" + Joiner.on("|").join(COMMON_ACRONYMS) + "|"
                        + Joiner.on("|").join(COMMON_ROMAN_NUMERALS) + ")[A-Z])([a-z0-9']*)(?<![A-Z]')((([A-Z]+)[a-z0-9']*)+)")
                        .replaceWith("$1\\U$4\\E\\L$5\\E\\L$6\\E"),
                //Capitalise the first word of the title when it is a closed class word or media label
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("^(?=" + Joiner.on("|").join(Iterables.transform(IGNORE, StringFunctions.TO_LOWER_CASE))
                        + ")([a-z])([\\S]*)(\\s)")
                        .replaceWith("\\U$1\\E\\L$2\\E$3")
        );
    }
}
