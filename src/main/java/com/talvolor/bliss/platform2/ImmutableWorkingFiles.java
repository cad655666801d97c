/*
 * Derives every working file location from a version and an id under the shared working data
 * directory, so data for different versions or ids lands in separate folders. Most files go in a
 * version-specific folder, and only the explicit linked releases file sits in a folder shared
 * across versions. Each accessor creates the parent folders with mkdirs before returning the path,
 * but the files themselves are not created here.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.model.Version;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ImmutableWorkingFiles implements WorkingFiles {

    private static final Logger LOG = Logger.getLogger(ImmutableWorkingFiles.class);
    private final Version version;
    private final String id;

    public ImmutableWorkingFiles(Version version, String id) {
        this.version = version;
        this.id = id;
    }

    @Override
    public File tagIndexFile() {
        return decideVersionSensitivePath("tagindex");
    }

    @Override
    public File activityStreamFile() {
        return decideVersionSensitivePath("activityStream");
    }

    private File createAnyVersionContextParentPath() {
        String idPath = getIdPath();
        File ctxDir = new File(PlatformUtils.WORKING_DATA_DIRECTORY, idPath);
        ctxDir.mkdirs();
        return ctxDir;
    }

    /**
     * Spaces in the version string become underscores. A version whose string is "2.1 beta" with
     * id "main" maps to WORKING_DATA_DIRECTORY/2.1_beta/main.
     */
    private File createVersionContextParentPath() {
        String idPath = getIdPath();
        String versionPart = StringUtils.replace(version.getAsString(), " ", "_");
        File ctxDir = new File(PlatformUtils.WORKING_DATA_DIRECTORY, versionPart + "/" + idPath);
        ctxDir.mkdirs();
        return ctxDir;
    }

    /**
     * A null id falls back to a fixed folder name, so the path can be built even without an id.
     */
    private String getIdPath() {
        if (id == null) {
            return "unknown-id";
        }
        return id;
    }

    /**
     * Schedules deletion at JVM exit. An IOException is logged as a warning and not rethrown.
     */
    static void forceDeleteOnExitLogException(File file) {
        try {
            FileUtils.forceDeleteOnExit(file);
        } catch (IOException e) {
            LOG.warn("Failed to force delete on exit for " + file);
        }
    }

    @Override
    public File musicModelFile() {
        return decideVersionSensitivePath("musicmodel");
    }

    private File decideVersionSensitivePath(String name) {
        File contextPath = createVersionContextParentPath();
        File dbFile = new File(contextPath, name);
        return dbFile;
    }
    
    private File decideVersionInsensitivePath(String name) {
        File contextPath = createAnyVersionContextParentPath();
        File dbFile = new File(contextPath, name);
        return dbFile;
    }

    @Override
    public File untaggedSuggestionsFile() {
        return decideVersionSensitivePath("untaggedSuggestions");
    }

    @Override
    public File fileInfoFile() {
        return decideVersionSensitivePath("fileInfo");
    }

    @Override
    public File untaggedSuggestionsOnlineFile() {
        return decideVersionSensitivePath("untaggedSuggestionsOnlineUuid");
    }

    @Override
    public File lookupServiceFile() {
        return decideVersionSensitivePath("lookupService");
    }

    /**
     * Uses the version-insensitive folder, for example
     * WORKING_DATA_DIRECTORY/main/explicitReleases, so every version resolves to the same file.
     */
    public File explicitLinkedReleasesFile() {
        return decideVersionInsensitivePath("explicitReleases");
    }

}
