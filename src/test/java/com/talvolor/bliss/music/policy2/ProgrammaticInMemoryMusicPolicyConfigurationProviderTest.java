/*
 * Checks that dumping the configuration works before any music directory is set, and that the dump
 * reports the directory as none.
 */
package com.talvolor.bliss.music.policy2;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ProgrammaticInMemoryMusicPolicyConfigurationProviderTest {

    @Test
    public void dumpsBeforeAMusicDirectoryIsSet() {
        StringWriter dumped = new StringWriter();

        new ProgrammaticInMemoryMusicPolicyConfigurationProvider().dump(new PrintWriter(dumped));

        // The dumped text is used as the failure message, so a mismatch shows what was written.
        assertTrue(dumped.toString(), dumped.toString().contains("Music directory: none\n"));
    }
}
