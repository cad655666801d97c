package com.talvolor.bliss.platform;

import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Test fixture: short music files made with sox and tagged with jaudiotagger.
 */
public final class TaggedAudioFiles {

    private TaggedAudioFiles() {
    }

    /**
     * Sets the given tag values (key, value, key, value, ...) in the file, made first, where it
     * doesn't exist, as half a second of silence in the format its extension names.
     */
    public static File tagged(File file, Object... keysAndValues) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process sox;
            try {
                sox = new ProcessBuilder("sox", "-n", "-r", "44100", "-c", "2", file.getAbsolutePath(), "trim", "0.0", "0.5")
                        .redirectErrorStream(true).start();
            } catch (IOException e) {
                assumeTrue("sox is needed to make audio files", false);
                throw e;
            }
            if (sox.waitFor() != 0) {
                throw new IOException("sox failed to make " + file);
            }
        }
        if (keysAndValues.length > 0) {
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                tag.setField((FieldKey) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
            audioFile.commit();
        }
        return file;
    }
}
