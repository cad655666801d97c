/*
 * Upper-cases a tag by wrapping each ASCII lower-case letter in \U...\E, so "the xx" becomes "THE
 * XX". Digits, punctuation and letters outside a-z are left as they are.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

public class UpperCaseCapitalisationRule extends CapitalisationRule
{
    public UpperCaseCapitalisationRule( Tag tag )
    {
        super( tag );
    }

    @Override
    protected String getFriendlyName()
    {
        return "upper case";
    }

    @Override
    protected Iterable<FindAndReplace> findAndReplace()
    {
        return ImmutableList.of( FindAndReplace.find( "([a-z])" ).replaceWith( "\\U$1\\E" ) );
    }
}
