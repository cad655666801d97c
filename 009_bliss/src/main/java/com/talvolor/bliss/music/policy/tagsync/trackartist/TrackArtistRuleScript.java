/*
 * Supplies policy commands for the track-artist rules, built from two rule scripts that are read
 * from classpath resources. Each script is read once into a static string when the class
 * initialises. Each factory call then wraps that text in a new ParsedPolicyCommand.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class TrackArtistRuleScript {
    
    /**
     * Both scripts load during class initialisation, so a missing or unreadable resource makes the
     * first use of this class fail.
     */
    private static final String ENFORCE_ONE_CODE = loadScript("trackArtistsPerAlbum.enforceOne.rule");
    private static final String ENFORCE_ONE_MOVE_FEATURING_CODE = loadScript("trackArtistsPerAlbum.enforceOneAndMoveFeaturing.rule");
    
    public final static String loadScript(String scriptName) {
        // The resource name has no leading slash, so it resolves against this class's package.
        // try-with-resources closes the stream whether or not reading succeeds.
        try (InputStream in = TrackArtistRuleScript.class.getResourceAsStream(scriptName)) {
            return IOUtils.toString(in);
        } catch (IOException e) {
            throw new RuntimeException(new StringBuilder("Couldn't load script: ").append(scriptName).toString());
        }
    }
    
    /**
     * Synchronized on the class object, so concurrent callers construct commands one at a time.
     * Each call returns a new command over the same cached script text.
     */
    public static synchronized TextualPolicyCommand createEnforceOnePolicyCommand(HttpClientConfiguration httpConfig) {
        return new ParsedPolicyCommand(ENFORCE_ONE_CODE, httpConfig, TrackArtistRuleScript.class.getClassLoader());
    }
    
    public static synchronized TextualPolicyCommand createEnforceOneAndMoveFeaturingPolicyCommand(HttpClientConfiguration httpConfig) {
      return new ParsedPolicyCommand(ENFORCE_ONE_MOVE_FEATURING_CODE, 
                                     httpConfig, 
                                     TrackArtistRuleScript.class.getClassLoader());
  }
}
