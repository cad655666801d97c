package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.model.Version;

import java.util.UUID;

/**
 * Builds the working files of a version. With ensureUnique the files get an id of their own, so
 * they share nothing with files built before.
 */
public class WorkingFilesBuilder {

    private final Version version;
    private final String id;

    public WorkingFilesBuilder() {
        this(Version.DEVELOPMENT, null);
    }

    private WorkingFilesBuilder(Version version, String id) {
        this.version = version;
        this.id = id;
    }

    public WorkingFilesBuilder forVersion(Version version) {
        return new WorkingFilesBuilder(version, id);
    }

    public WorkingFilesBuilder ensureUnique() {
        return new WorkingFilesBuilder(version, UUID.randomUUID().toString());
    }

    public WorkingFiles build() {
        return new ImmutableWorkingFiles(version, id);
    }
}
