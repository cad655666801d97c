package com.talvolor.bliss.platform.model;

import org.apache.commons.lang3.SystemUtils;

import java.io.File;

/**
 * Where the program keeps its configuration, its data stores and its temporary files.
 */
public final class PlatformUtils {

    /**
     * Temporary files: the folder named by the system property bliss_temp_working_directory, else
     * the system's temporary folder.
     */
    public static final String WORKING_TMP_DIRECTORY = System.getProperty("bliss_temp_working_directory",
            System.getProperty("java.io.tmpdir"));

    /**
     * The .bliss folder in the working directory, where configuration was kept before it moved to
     * BLISS_CONF_DIR_ROOT on OS X.
     */
    public static final File DOT_BLISS_IN_WORKING_DIRECTORY = new File(SystemUtils.USER_DIR, ".bliss");

    /**
     * Configuration files: the application support folder on OS X, else the .bliss folder in the
     * working directory.
     */
    public static final File BLISS_CONF_DIR_ROOT = SystemUtils.IS_OS_MAC_OSX
            ? new File(SystemUtils.USER_HOME, "Library/Application Support/bliss")
            : DOT_BLISS_IN_WORKING_DIRECTORY;

    /**
     * Data stores (tag index, music model, activity stream, ...), kept per version and library.
     */
    public static final File WORKING_DATA_DIRECTORY = new File(BLISS_CONF_DIR_ROOT, "data");

    private PlatformUtils() {
    }
}
