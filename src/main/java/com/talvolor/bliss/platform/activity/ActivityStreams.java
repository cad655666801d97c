/*
 * Static factories that choose how activity is recorded: a null stream, an in-memory stream, or a
 * MapDb-backed stream over working files.
 */
package com.talvolor.bliss.platform.activity;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.mapdb.MapDbActivityStream;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.InMemoryActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform2.WorkingFilesBuilder;

public class ActivityStreams {
    public static ActivityStream nullInstance() {
        return new NullActivityStream();
    }

    public static ActivityStream inMemory() {
        return new InMemoryActivityStream();
    }

    /**
     * Builds new working files for the given version, marked unique, instead of reusing the
     * caller's files as forLibrary does.
     */
    public static ActivityStream unique(Version version) throws MusicModelInitialisationException {
        return new MapDbActivityStream(new WorkingFilesBuilder().forVersion(version).ensureUnique().build());
    }

    public static ActivityStream forLibrary(WorkingFiles workingFiles) throws MusicModelInitialisationException {
        return new MapDbActivityStream(workingFiles);
    }
}
