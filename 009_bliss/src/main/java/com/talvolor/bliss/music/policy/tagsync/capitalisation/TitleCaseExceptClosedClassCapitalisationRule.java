package com.talvolor.bliss.music.policy.tagsync.capitalisation;

import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringFunctions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * Title case that keeps closed class words lower case inside the text, while a value's first word
 * is still capitalised.
 */
public class TitleCaseExceptClosedClassCapitalisationRule extends CapitalisationRule
{
    // Short closed class words (articles, conjunctions, prepositions) that are not capitalised in title case
    private static final Set<String> CLOSED_CLASS = ImmutableSet.copyOf( new String[] { "A", "An", "And", "As", "At", "But", "By", "De", "Et", "For", "From",
            "In",
            "Into", "La", "Le", "Nor", "Of", "Off", "On", "Onto", "Or",
            "So", "Than", "The", "To", "Upon", "Von",
            "With" } );

    /**
     * Mixes plain words with media label patterns; both are joined into regex alternations, so
     * entries must stay regex-safe.
     */
    private static final Set<String> IGNORE = ImmutableSet.<String>builder().addAll( CLOSED_CLASS ).addAll( IGNORE_MEDIA_LABELS ).build();

    public TitleCaseExceptClosedClassCapitalisationRule( Tag tag )
    {
        super( tag );
    }

    @Override
    protected String getFriendlyName()
    {
        return "title case, except closed class words";
    }

    @Override
    protected Iterable<FindAndReplace> findAndReplace()
    {
        // Order matters because each step rewrites the previous result. Step one lowers a
        // capitalised closed class word that follows whitespace, unless punctuation precedes it or
        // a hyphen or bracket follows. Its first lookahead is case-sensitive, so words already
        // lower case are skipped. Its (?i) word list is a separate copy, so editing CLOSED_CLASS
        // does not change it. Step two capitalises words outside IGNORE. Step three fixes mixed
        // case words, e.g. "HeLLo" gives $4 "H", $5 "e" and $6 "LLo", which becomes "Hello". Step
        // four capitalises a leading IGNORE word. It needs whitespace after that word, so a
        // one-word value is left as is. Example: "the end of time" becomes "The End of Time".
        return ImmutableList.of(
                // lower case closed class words inside the text, unless they follow punctuation or precede a hyphen or a bracket

                FindAndReplace.find( "(?<!&|:|;|-|/|!|(?<![A-Z]\\.[A-Z])\\.|\\?|\\+)(\\s+\\b(?!(" + Joiner.on( "|" )
                        .join( Iterables.transform( IGNORE, StringFunctions.TO_LOWER_CASE ) ) + "))(?i)(A|An|And|As|At|But|By|De|Et|For|From|In|Into|La|Le|Nor|Of|Off|On|Onto|Or|So|Than|The|To|Upon|Von|With)(?=\\s)(?!\\s[\\-\\(\\)\\[\\]{}]))" ).replaceWith( "\\L$1\\E" ),

                // upper case the first char of any word that starts with a lower case character, as long as its not in the ignore list
                FindAndReplace.find( "(^|\\s|[\\(\\[\\{])(?!(?i)(" + Joiner.on( "|" ).join( IGNORE ) + ")(\\s|$))([a-z])([\\S]*)" ).replaceWith( "$1\\U$4\\E\\L$5\\E" ),

                FindAndReplace.find( "(^|\\s)(?!(?i)(" + Joiner.on( "|" ).join( IGNORE ) + ")(\\s|$))((?!" + Joiner.on( "|" ).join( COMMON_FAMILY_NAME_PREFIXES ) + "|"
                        + Joiner.on( "|" ).join( COMMON_ACRONYMS ) + "|" + Joiner.on( "|" ).join( COMMON_ROMAN_NUMERALS ) + ")[A-Z])([a-z0-9']*)(?<![A-Z]')((([A-Z]+)[a-z0-9']*)+)" ) .replaceWith( "$1\\U$4\\E\\L$5\\E\\L$6\\E" ), // find any mixed case words that aren't in the IGNORE list and lower case the words that are all upper case

                // If the string starts with a word on the IGNORE list, upper case its first letter and lower case the rest of it
                FindAndReplace.find( "^(?=" + Joiner.on( "|" ).join( Iterables.transform( IGNORE, StringFunctions.TO_LOWER_CASE ) ) + ")([a-z])([\\S]*)(\\s)" ).replaceWith(
                        "\\U$1\\E\\L$2\\E$3" ) )
                ;
    }
}
