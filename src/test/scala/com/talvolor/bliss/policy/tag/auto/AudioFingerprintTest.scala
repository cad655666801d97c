/*
 * Fingerprints a generated 20-second WAV and a text file that only carries a .wav name. The result
 * is matched against its variants: Success with duration and fingerprint, or
 * ExceptionWhileRunning.
 */
package com.talvolor.bliss.policy.tag.auto

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class AudioFingerprintTest {
  private val _folder = new TemporaryFolder

  @Rule def folder: TemporaryFolder = _folder

  @Test
  def fpcalcFingerprintsAudio(): Unit = {
    val wav = GeneratedAudio.writeTrack(1, folder.newFile("track1.wav"))

    AudioFingerprint(wav).get.result match {
      case Success(duration, fingerprint) =>
        // The duration comes back as text, "20", the generated track's length in seconds.
        assertEquals("20", duration)
        // The fingerprint of track 1 of "Harbour Songs", as the replacement server's data file holds it
        assertTrue(fingerprint.startsWith("AQAAjHGSZ0qSCM_zCfsmQ2RyZH-wj_CXC4-3BqcOPUlwwQ-eV3iKD_MLPkOdNMeV4yjPxchzDV-hT0Ea"))
      // Any other variant fails the test and prints what came back.
      case other => throw new AssertionError("Not fingerprinted: " + other)
    }
  }

  @Test
  def fileFpcalcCannotReadGivesNoFingerprint(): Unit = {
    val notAudio = folder.newFile("notes.wav")
    // The file exists and ends in .wav but holds nine bytes of text, no audio.
    Files.write(notAudio.toPath, "not audio".getBytes(StandardCharsets.UTF_8))

    val result = AudioFingerprint(notAudio).get.result
    // A failure comes back as a result value, not a thrown exception; the message shows any other
    // variant.
    assertTrue("Unexpected result: " + result, result.isInstanceOf[ExceptionWhileRunning])
  }
}
