package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class TitleCaseCapitalisationRule extends CapitalisationRule
{
    public TitleCaseCapitalisationRule( Tag tag )
    {
        super( tag );
    }

    @Override
    protected String getFriendlyName()
    {
        return "title case";
    }

    @Override
    protected Iterable<FindAndReplace> findAndReplace()
    {
        // Steps run in list order, each on the previous result. The first capitalises a word
        // starting lower case after the start, whitespace, "(", "[" or "/", then lowers the rest
        // up to whitespace, e.g. "(heLLo" becomes "(Hello".
        return ImmutableList.of(
                FindAndReplace.find( "(^|\\s|\\(|\\[|/)([a-z])([\\w\\W&&[^\\s]]*)" ).replaceWith( "$1\\U$2\\E\\L$3\\E" ),
                FindAndReplace.find(
                        // Lower case upper case runs inside a word, unless they follow a known prefix or end one of the known prefixes, acronyms, media labels or numerals
                        "(?<!\\b)(?<!\\b(?:" + Joiner.on( "|" ).join( COMMON_FAMILY_NAME_PREFIXES ) + "))([A-Z]++)(?<!\\b(?:" + Joiner.on( "|" ).join( Iterables.concat( COMMON_FAMILY_NAME_PREFIXES, COMMON_ACRONYMS, IGNORE_MEDIA_LABELS, COMMON_ROMAN_NUMERALS ) )
                                + "))" ).replaceWith( "\\L$1\\E" )
                );
    }
}
