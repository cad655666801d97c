/*
 * Abstract base for the case rules. It fixes the command name passed to
 * RuleScriptWriterPolicyCommand and holds shared word lists, which the subclasses join with "|"
 * into regex alternations for words their patterns leave alone.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.rulescript.RuleScriptWriterPolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public abstract class CapitalisationRule extends RuleScriptWriterPolicyCommand
{
    protected static final List<String> COMMON_ACRONYMS           = ImmutableList.of( "BBC", "DJ", "MC", "LCD", "EP" );
    protected static final List<String> COMMON_FAMILY_NAME_PREFIXES = ImmutableList.of( "Mc", "Le", "Mac", "De", "Da", "Di", "Du" );
    protected static final List<String> COMMON_ROMAN_NUMERALS      = ImmutableList.of( "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" );
    /**
     * Entries here are regex fragments, not literal words. The bounded {0,10} keeps them usable
     * inside the look-behind in TitleCaseCapitalisationRule.
     */
    protected static final Set<String>  IGNORE_MEDIA_LABELS        = ImmutableSet.<String>builder().add( "CD[0-9]{0,10}" ).add( "LP[0-9]{0,10}" ).build();

    public final static String CAP_NAME = "CaseRule";

    public CapitalisationRule( Tag tag )
    {
        super( tag, CAP_NAME );
    }
}
