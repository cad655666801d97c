/*
 * Reads music files through jaudiotagger in three forms. One call passes the library's checked
 * exceptions through, one folds them into an IOException, and one returns only the tag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Reads music files with jaudiotagger.
 */
public class JaudioTaggerIO {

	public static AudioFile readAudioFile(File file)
			throws IOException, CannotReadException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
		return AudioFileIO.read(file);
	}

	/**
	 * Every read failure becomes an IOException naming the file.
	 */
	public static AudioFile readAudioFileGeneraliseException(File file) throws IOException {
		try {
			return readAudioFile(file);
		} catch (CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			// The original exception is kept as the cause, so callers can still tell which
			// jaudiotagger failure occurred.
			throw new IOException("Couldn't read " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The file's tag, or null when it has none.
	 */
	public static Tag loadTag(File file) throws IOException {
		// Each call reads the file again, because nothing is cached here, and a read failure
		// surfaces as the IOException above.
		return readAudioFileGeneraliseException(file).getTag();
	}
}
