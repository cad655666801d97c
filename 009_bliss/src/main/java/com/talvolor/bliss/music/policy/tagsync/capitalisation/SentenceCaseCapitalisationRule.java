/*
 * Sentence-cases one tag: it upper-cases a leading lower-case letter, then lower-cases each later
 * run of capitals unless the run ends a listed acronym.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

public class SentenceCaseCapitalisationRule extends CapitalisationRule
{
    public SentenceCaseCapitalisationRule( Tag tag )
    {
        super( tag );
    }

    @Override
    protected String getFriendlyName()
    {
        return "sentence case";
    }

    @Override
    protected Iterable<FindAndReplace> findAndReplace()
    {
        // For example, "HELLO the BBC" becomes "Hello the BBC": (?<!^) bars the run at offset 0,
        // "ELLO" is lowered, and the trailing look-behind keeps "BBC".
        return ImmutableList.of(
                FindAndReplace.find( "^([a-z])" ).replaceWith( "\\U$1\\E" ),
                FindAndReplace.find( "(?<!^)([A-Z]++)(?<!\\b(?:" + Joiner.on( "|" ).join( COMMON_ACRONYMS ) + "))" ).replaceWith( "\\L$1\\E" ) );
    }
}
