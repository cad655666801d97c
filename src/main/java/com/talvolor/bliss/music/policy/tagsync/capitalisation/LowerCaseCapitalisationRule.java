/*
 * Lower-cases a tag by wrapping each ASCII capital in \L...\E, so "AC/DC" becomes "ac/dc". Letters
 * outside A-Z, such as accented capitals, are not matched.
 */
package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

public class LowerCaseCapitalisationRule extends CapitalisationRule
{
    public LowerCaseCapitalisationRule( Tag tag )
    {
        super( tag );
    }

    @Override
    protected String getFriendlyName()
    {
        return "lower case";
    }

    @Override
    protected Iterable<FindAndReplace> findAndReplace()
    {
        return ImmutableList.of( FindAndReplace.find( "([A-Z])" ).replaceWith( "\\L$1\\E" ) );
    }
}
