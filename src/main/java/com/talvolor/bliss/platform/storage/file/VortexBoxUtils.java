package com.talvolor.bliss.platform.storage.file;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Files that a VortexBox music server leaves in a folder while it rips a CD into it. A folder
 * holding them is still being written.
 */
public class VortexBoxUtils {

    /**
     * The rip's log files.
     */
    public static final IOFileFilter VORTEXBOX_RIP_LOG_FILES = new WildcardFileFilter("*.riplog");

    /**
     * Every file that marks a rip in progress, its logs included.
     */
    public static final IOFileFilter VORTEXBOX_RIP_FILES = FileFilterUtils.or(VORTEXBOX_RIP_LOG_FILES,
            new WildcardFileFilter("*.ripping"));
}
