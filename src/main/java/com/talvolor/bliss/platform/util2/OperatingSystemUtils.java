package com.talvolor.bliss.platform.util2;

import org.apache.commons.lang3.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Operating system folders.
 */
public class OperatingSystemUtils {

    private OperatingSystemUtils() {
    }

    /**
     * The user's music folder (the Music folder in the home folder on Windows and OS X).
     *
     * @throws IOException when there is no such folder
     */
    public static File getMusicDirectory() throws IOException {
        File music = new File(SystemUtils.USER_HOME, "Music");
        if (!music.isDirectory()) {
            throw new FileNotFoundException("No music folder at " + music.getAbsolutePath());
        }
        return music;
    }
}
