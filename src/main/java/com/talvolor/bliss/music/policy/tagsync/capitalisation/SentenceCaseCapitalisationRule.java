/*
 * Sentence case: capitalises a leading lowercase letter and lowercases later capitals, keeping the
 * listed acronyms.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

public class SentenceCaseCapitalisationRule extends CapitalisationRule {

    public SentenceCaseCapitalisationRule(Tag tag) {
        super(tag);
    }

    @Override
    protected String getFriendlyName() {
        return "sentence case";
    }


    @Override
    protected Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace() {
        // The second pattern skips position 0 and leaves a run of capitals alone when the text
        // ending at it is a whole listed acronym, so "the BBC Sessions" becomes "The BBC
        // sessions".
        return ImmutableList.of(
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("^([a-z])")
                        .replaceWith("\\U$1\\E"),
                RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace.find("(?<!^)([A-Z]++)(?<!\\b(?:" + Joiner.on("|").join(COMMON_ACRONYMS) + "))")
                        .replaceWith("\\L$1\\E")
        );

    }
}
