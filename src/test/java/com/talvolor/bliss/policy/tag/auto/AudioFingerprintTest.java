package com.talvolor.bliss.policy.tag.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioFingerprintTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The fingerprint of track 1 of "Harbour Songs", as the replacement server's data file holds it */
    private static final String TRACK_1_PRINT = "AQAAjHGSZ0qSCM_zCfsmQ2RyZH-wj_CXC4-3BqcOPUlwwQ-eV3iKD_MLPkOdNMeV4yjPxchzDV-hT0Ea";

    @Test
    public void fpcalcFingerprintsAudio() throws IOException {
        File wav = GeneratedAudio.writeTrack(1, folder.newFile("track1.wav"));

        Result result = AudioFingerprint$.MODULE$.apply(wav).get().result();

        assertTrue("Not fingerprinted: " + result, result instanceof Success);
        assertEquals("20", ((Success) result).duration());
        assertTrue(((Success) result).fingerprint().startsWith(TRACK_1_PRINT));
    }

    @Test
    public void fileFpcalcCannotReadGivesNoFingerprint() throws IOException {
        File notAudio = folder.newFile("notes.wav");
        Files.write(notAudio.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));

        Result result = AudioFingerprint$.MODULE$.apply(notAudio).get().result();

        assertTrue("Unexpected result: " + result, result instanceof ExceptionWhileRunning);
    }
}
