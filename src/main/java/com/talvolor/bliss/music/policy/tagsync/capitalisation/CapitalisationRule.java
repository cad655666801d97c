/*
 * Base for case-normalising rule scripts on one tag. Every subclass registers under the shared
 * name "CaseRule", carries ordering 75 and draws on the word lists below to build its
 * find-and-replace patterns.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
import com.talvolor.bliss.music.policy.tagsync.rulescript.RuleScriptWriterPolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

@PolicyCommandOrdering(order = 75)
public abstract class CapitalisationRule extends RuleScriptWriterPolicyCommand {

    protected static final List<String> COMMON_ACRONYMS = ImmutableList.of("BBC", "DJ", "MC", "LCD", "EP");

    protected static final List<String> COMMON_FAMILY_NAME_PREFIXES = ImmutableList.of("Mc", "Le", "Mac", "De", "Da", "Di", "Du");

    protected static final List<String> COMMON_ROMAN_NUMERALS = ImmutableList.of("II", "III", "IV", "V", "VI", "VII",
            "VIII", "IX",
            "X", "XI",
            "XII");

    /**
     * These entries are regex fragments, not literal words, so once joined into a pattern
     * "CD[0-9]{0,10}" covers "CD", "CD1" and "CD12".
     */
    protected static final Set<String> IGNORE_MEDIA_LABELS = ImmutableSet.<String>builder()
            .add("CD[0-9]{0,10}")
            .add("LP[0-9]{0,10}")
            .build();


    public static final String CAP_NAME = "CaseRule";

    public CapitalisationRule(Tag tag) {
        super(tag, CAP_NAME);
    }


}
