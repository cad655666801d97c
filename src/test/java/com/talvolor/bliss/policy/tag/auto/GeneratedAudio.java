package com.talvolor.bliss.policy.tag.auto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the audio of the tracks whose fingerprints the replacement OneMusicAPI server's data file
 * holds (album "Harbour Songs"): 20 s WAV melodies, the same for the same track number.
 */
public class GeneratedAudio {
    static final int RATE = 22050;
    static final int SECONDS = 20;

    public static File writeTrack(int trackNumber, File file) throws IOException {
        Random random = new Random(trackNumber);
        byte[] pcm = new byte[RATE * SECONDS * 2];
        double phase = 0;
        int noteSamples = RATE / 4;
        double freq = 220;
        for (int i = 0; i < RATE * SECONDS; i++) {
            if (i % noteSamples == 0) {
                freq = 110 * Math.pow(2, random.nextInt(36) / 12.0);
            }
            phase += 2 * Math.PI * freq / RATE;
            double envelope = 1 - (i % noteSamples) / (double) noteSamples;
            double sample = envelope * (0.5 * Math.sin(phase) + 0.25 * Math.sin(2 * phase) + 0.125 * Math.sin(3 * phase));
            short s = (short) (sample * 20000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), format, RATE * SECONDS)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        }
        return file;
    }

    public static void main(String[] args) throws IOException {
        for (int n = 1; n <= 3; n++) {
            writeTrack(n, new File(args[0], "track" + n + ".wav"));
        }
    }
}
