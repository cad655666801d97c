package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Assume;

/**
 * Test support: makes short silent music files and tags them with jaudiotagger. WAV and AIFF are
 * written by the JDK; MP3, FLAC and Ogg need the sox command.
 */
public class MusicFiles {

	/**
	 * A tenth of a second of silence, in the format named by the file's extension.
	 */
	public static File audio(File file) throws IOException, InterruptedException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".wav") || name.endsWith(".aiff")) {
			AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
			byte[] silence = new byte[1600];
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length / 2);
			AudioSystem.write(in, name.endsWith(".wav") ? AudioFileFormat.Type.WAVE : AudioFileFormat.Type.AIFF, file);
		} else {
			Assume.assumeTrue("sox is needed to make " + name, soxAvailable());
			Process sox = new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", file.getAbsolutePath(), "synth", "0.1", "sine", "440")
					.redirectErrorStream(true).start();
			if (sox.waitFor() != 0 || !file.isFile()) {
				throw new IOException("sox couldn't make " + file);
			}
		}
		return file;
	}

	public static boolean soxAvailable() {
		try {
			return new ProcessBuilder("sox", "--version").start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}

	/**
	 * Writes the fields into the file's default tag, creating the tag if the file has none.
	 */
	public static File tag(File file, Map<FieldKey, String> fields) throws Exception {
		AudioFile audioFile = AudioFileIO.read(file);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		for (Map.Entry<FieldKey, String> field : fields.entrySet()) {
			tag.setField(field.getKey(), field.getValue());
		}
		audioFile.commit();
		return file;
	}

	public static File taggedAudio(File file, Map<FieldKey, String> fields) throws Exception {
		return tag(audio(file), fields);
	}
}
