/*
 * Builds a policy command from a rule script template by filling its placeholders with a
 * compliance assessment part name, a reason, a tag name, a match condition and a chained
 * substitution expression. The builder is immutable: evaluationOf starts one with only the subject
 * script set, and each fluent method returns a fresh copy with one field changed. build checks the
 * required fields, expands the template and hands the result to ParsedPolicyCommand.
 * FindAndReplace pairs a regex with an optional replacement, and every pair that build uses needs
 * a replacement.
 */
package com.talvolor.bliss.music.policy.tagsync.regex;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RegexMustMatchTagValueRuleScriptBuilder
{
    /**
     * Template text, read once at class initialisation from a resource beside this class; a read
     * failure becomes a RuntimeException.
     */
    private static final String MUST_MATCH_CODE = loadScript( "regexMustMatchTagValue.rule" );
    protected final String capName;
    protected final String reason;
    protected final String subjectScript;
    protected final Tag tagToUpdate;
    protected final Iterable<FindAndReplace> findAndReplace;
    protected final Optional<ClassLoader> classloader;

    private static final String loadScript( String scriptName )
    {
        try( InputStream in = RegexMustMatchTagValueRuleScriptBuilder.class.getResourceAsStream( scriptName ) )
        {
            return IOUtils.toString( in );
        }
        catch( IOException e )
        {
            throw new RuntimeException( "Couldn't load script: " + scriptName );
        }
    }

    protected RegexMustMatchTagValueRuleScriptBuilder( String capName, String reason, String subject, Tag tagToUpdate, Iterable<FindAndReplace> findAndReplace,
            Optional<ClassLoader> classloader )
    {
        this.capName = capName;
        this.reason = reason;
        subjectScript = subject;
        this.tagToUpdate = tagToUpdate;
        this.findAndReplace = findAndReplace;
        this.classloader = classloader;
    }

    /**
     * Starting point: name, reason and tag stay null until set, so build fails unless withReason,
     * forComplianceAssessmentPart and otherwiseUpdate have all been called.
     */
    public static RegexMustMatchTagValueRuleScriptBuilder evaluationOf( String subjectScript )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( null, null, subjectScript, null, ImmutableList.<FindAndReplace> of(), Optional.<ClassLoader> absent() );
    }

    public RegexMustMatchTagValueRuleScriptBuilder withReason( String reason )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( capName, reason, subjectScript, tagToUpdate, findAndReplace, classloader );
    }

    public RegexMustMatchTagValueRuleScriptBuilder forComplianceAssessmentPart( String name )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( name, reason, subjectScript, tagToUpdate, findAndReplace, classloader );
    }

    public RegexMustMatchTagValueRuleScriptBuilder mustMatch( String regex )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( capName, reason, subjectScript, tagToUpdate, findAndReplace, classloader );
    }

    public RegexMustMatchTagValueRuleScriptBuilder otherwiseUpdate( Tag tag )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( capName, reason, subjectScript, tag, findAndReplace, classloader );
    }

    public RegexMustMatchTagValueRuleScriptBuilder loadResourcesWith( ClassLoader classloader )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( capName, reason, subjectScript, tagToUpdate, findAndReplace, Optional.of( classloader ) );
    }

    public RegexMustMatchTagValueRuleScriptBuilder replacements( Iterable<FindAndReplace> replacements )
    {
        return new RegexMustMatchTagValueRuleScriptBuilder( capName, reason, subjectScript, tagToUpdate, replacements, classloader );
    }

    /**
     * Switches to the track-collection builder for the given element attribute; only the reason,
     * the tag and the replacements are passed on.
     */
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder nestedAttribute( String elemAttrib )
    {
        return RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.evaluationOf( subjectScript, elemAttrib ).withReason( reason ).otherwiseUpdate( tagToUpdate )
                .replacements( findAndReplace );
    }
    /**
     * When loadResourcesWith was never called, the class loader falls back to that of this
     * builder's runtime class.
     */
    public PolicyCommand build( HttpClientConfiguration httpConfig )
    {
        String ruleScript = replace( MUST_MATCH_CODE );
        return new ParsedPolicyCommand( ruleScript, httpConfig, classloader.or( getClass().getClassLoader() ) );
    }

    /**
     * Throws IllegalArgumentException for the first of name, reason or tag that is null, before
     * any template text is changed.
     */
    protected String replace( String mustMatchCode )
    {
        if( capName == null )
        {
            throw new IllegalArgumentException( "compliance assessment part name cannot be null" );
        }

        if( reason == null )
        {
            throw new IllegalArgumentException( "reason cannot be null" );
        }

        if( tagToUpdate == null )
        {
            throw new IllegalArgumentException( "tagToUpdate cannot be null" );
        }

        String thisCode = mustMatchCode;

        thisCode = StringUtils.replace( thisCode, "$capName", capName );
        thisCode = StringUtils.replace( thisCode, "$reason", reason );

        // Each step becomes subjectScript/f/"regex"/ and the steps are joined with " or ", so
        // steps a and b on subject s give s/f/"a"/ or s/f/"b"/. With no steps the placeholder
        // becomes empty.
        thisCode = StringUtils.replace( thisCode, "$condition", Joiner.on( " or " ).join( Iterables.transform( findAndReplace, new Function<FindAndReplace, String>()
        {
            @Override
            public String apply( FindAndReplace step )
            {
                return subjectScript + "/f/\"" + step.find + "\"/";
            }
        } ) ) );
        thisCode = StringUtils.replace( thisCode, "$tagToUpdate", tagToUpdate.name() );

        String findAndReplaceCode = "";

        // Chain the substitutions so each one applies to the result of the previous one
        for( Iterator<FindAndReplace> iter = findAndReplace.iterator(); iter.hasNext(); )
        {
            FindAndReplace findAndReplaceInstance = iter.next();

            // The first step applies to subjectScript, and each later one wraps the result so far
            // in brackets: for a then b this gives s/s/"a"/"ra"/ and then
            // (s/s/"a"/"ra"/)/s/"b"/"rb"/. replace.get() throws IllegalStateException for a step
            // built with find alone.
            findAndReplaceCode = findAndReplaceCode.isEmpty() ?
                    subjectScript + "/s/\"" + findAndReplaceInstance.find + "\"/\"" + findAndReplaceInstance.replace.get() + "\"/"
                    : "(" + findAndReplaceCode + ")/s/\"" + findAndReplaceInstance.find + "\"/\"" + findAndReplaceInstance.replace.get() + "\"/";
        }

        thisCode = StringUtils.replace( thisCode, "$replace", findAndReplaceCode );
        return thisCode;
    }

    /**
     * Immutable regex with an optional replacement; both strings are copied into the script
     * verbatim, inside double quotes.
     */
    public static class FindAndReplace
    {
        public final String find;
        public final Optional<String> replace;

        private FindAndReplace( String find, Optional<String> replace )
        {
            this.find = find;
            this.replace = replace;
        }

        public static FindAndReplace find( String find )
        {
            return new FindAndReplace( find, Optional.<String> absent() );
        }

        /**
         * Returns a new instance; the receiver keeps its absent replacement.
         */
        public FindAndReplace replaceWith( String replace )
        {
            return new FindAndReplace( find, Optional.of( replace ) );
        }

        @Override
        public String toString()
        {
            // Leaves out the replacement part when none is set.
            return "Find: " + find + ( replace.isPresent() ? " Replace with: " + replace.get() : "" );
        }
    }
}
