/*
 * Loads two rule scripts from the classpath once, when the class is initialised, and creates
 * parsed policy commands from them. Each factory call builds a new ParsedPolicyCommand from the
 * cached text, using this class's class loader.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class TrackArtistRuleScript {

    /**
     * A name without a leading slash is resolved relative to this class's package. An IOException
     * becomes a RuntimeException whose message names the script.
     */
    public final static String loadScript(String script) {
        try (InputStream in = TrackArtistRuleScript.class.getResourceAsStream(script)) {
            return IOUtils.toString(in);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load script: " + script);
        }
    }

    /**
     * These run during class initialisation, so if a script fails to load, the class itself fails
     * to initialise.
     */
    private static final String ENFORCE_ONE_CODE = loadScript("trackArtistsPerAlbum.enforceOne.rule");
    private static final String ENFORCE_ONE_MOVE_FEATURING_CODE = loadScript("trackArtistsPerAlbum.enforceOneAndMoveFeaturing.rule");

    public synchronized static TextualPolicyCommand createEnforceOnePolicyCommand() {
        return new ParsedPolicyCommand(ENFORCE_ONE_CODE, TrackArtistRuleScript.class.getClassLoader());
    }

    public synchronized static TextualPolicyCommand createEnforceOneAndMoveFeaturingPolicyCommand() {
        return new ParsedPolicyCommand(ENFORCE_ONE_MOVE_FEATURING_CODE, TrackArtistRuleScript.class.getClassLoader());
    }


}
