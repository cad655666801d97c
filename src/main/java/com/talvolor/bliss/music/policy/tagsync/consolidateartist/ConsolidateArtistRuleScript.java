/*
 * Reads one rule script from a classpath resource beside this class and exposes it as a
 * ParsedPolicyCommand built with this class's loader; a read failure becomes a RuntimeException
 * naming the script.
 */
package com.talvolor.bliss.music.policy.tagsync.consolidateartist;

import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ConsolidateArtistRuleScript {
    /**
     * Loaded in the static initializer, so a failure here surfaces as an
     * ExceptionInInitializerError on the first use of the class.
     */
    private static final String CONSOLIDATE_ARTIST_CODE = loadScript("consolidateArtistsPerAlbum.rule");
    public static final String loadScript(String scriptName) {
        try (InputStream in = ConsolidateArtistRuleScript.class.getResourceAsStream(scriptName)) {
            return IOUtils.toString(in);
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't load script: " + scriptName);
        }
    }
    public static TextualPolicyCommand createConsolidateArtistPolicyCommand() {
        return new ParsedPolicyCommand(CONSOLIDATE_ARTIST_CODE,ConsolidateArtistRuleScript.class.getClassLoader());
    }            
}
