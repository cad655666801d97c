package com.talvolor.bliss.policy.tag.auto

import java.io.{ByteArrayInputStream, File}
import java.util.Random
import javax.sound.sampled.{AudioFileFormat, AudioFormat, AudioInputStream, AudioSystem}

/**
 * Writes the audio of the tracks whose fingerprints the replacement OneMusicAPI server's data file
 * holds (album "Harbour Songs"): 20 s WAV melodies, the same for the same track number.
 */
object GeneratedAudio {
  private val Rate = 22050
  private val Seconds = 20

  def writeTrack(trackNumber: Int, file: File): File = {
    val random = new Random(trackNumber)
    val pcm = new Array[Byte](Rate * Seconds * 2)
    val noteSamples = Rate / 4
    var phase = 0.0
    var freq = 220.0
    for (i <- 0 until Rate * Seconds) {
      if (i % noteSamples == 0) {
        freq = 110 * math.pow(2, random.nextInt(36) / 12.0)
      }
      phase += 2 * math.Pi * freq / Rate
      val envelope = 1 - (i % noteSamples) / noteSamples.toDouble
      val sample = envelope * (0.5 * math.sin(phase) + 0.25 * math.sin(2 * phase) + 0.125 * math.sin(3 * phase))
      val s = (sample * 20000).toShort
      pcm(2 * i) = s.toByte
      pcm(2 * i + 1) = (s >> 8).toByte
    }
    val in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(Rate, 16, 1, true, false), Rate * Seconds)
    try AudioSystem.write(in, AudioFileFormat.Type.WAVE, file) finally in.close()
    file
  }
}
