package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class TitleCaseCapitalisationRule extends CapitalisationRule {


    public TitleCaseCapitalisationRule(Tag tag) {
        super(tag);
    }

    @Override
    protected String getFriendlyName() {
        return "title case";
    }


    @Override
    protected Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace() {
        // The first rule capitalises a letter after the start, whitespace, "(", "[" or "/", and
        // lowercases the rest of that word. The second lowercases uppercase runs that do not begin
        // a word, unless the run follows a listed prefix or ends in a listed acronym, media label or numeral. "the
        // WALL" becomes "The Wall".
        return ImmutableList.of(
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(^|\\s|\\(|\\[|/)([a-z])([\\w\\W&&[^\\s]]*)")
                        .replaceWith("$1\\U$2\\E\\L$3\\E"),

                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(?<!\\b)(?<!\\b(?:" +
                        Joiner.on("|").join(COMMON_FAMILY_NAME_PREFIXES) + "))([A-Z]++)(?<!\\b(?:" +
                        Joiner.on("|").join(Iterables.concat(COMMON_FAMILY_NAME_PREFIXES, COMMON_ACRONYMS, IGNORE_MEDIA_LABELS, COMMON_ROMAN_NUMERALS)) + "))")
                        .replaceWith("\\L$1\\E")
        );
    }
}
