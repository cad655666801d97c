/*
 * Reads a rule script from the class path once, when the class initialises, and wraps that text in
 * a new ParsedPolicyCommand on each factory call.
 */
package com.talvolor.bliss.music.policy.tagsync.consolidateartist;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ConsolidateArtistRuleScript
{
    private static final String CONSOLIDATE_ARTIST_CODE = loadScript( "consolidateArtistsPerAlbum.rule" );

    /**
     * The name resolves relative to this class's package. An IOException while reading becomes a
     * RuntimeException, which during static initialisation stops the class from loading.
     */
    public static final String loadScript( String scriptName )
    {
        try( InputStream in = ConsolidateArtistRuleScript.class.getResourceAsStream( scriptName ) )
        {
            return IOUtils.toString( in );
        }
        catch( IOException e )
        {
            throw new RuntimeException( "Couldn't load script: " + scriptName );
        }
    }

    public static TextualPolicyCommand createConsolidateArtistPolicyCommand( HttpClientConfiguration httpConfig )
    {
        return new ParsedPolicyCommand( CONSOLIDATE_ARTIST_CODE, httpConfig, ConsolidateArtistRuleScript.class.getClassLoader() );
    }
}
