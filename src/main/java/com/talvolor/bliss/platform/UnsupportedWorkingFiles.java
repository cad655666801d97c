/*
 * Each of the eight file accessors throws instead of returning a path. Code handed this object
 * therefore fails at the first working file it asks for, without reaching the file system.
 */
package com.talvolor.bliss.platform;

import java.io.File;

/**
 * Dummy representation that throws UnsupportedOperationException
 * 
 */
public class UnsupportedWorkingFiles implements WorkingFiles {

    /**
     * Only instance, because the constructor is private. It holds no state, so it can be shared
     * freely.
     */
    public static final UnsupportedWorkingFiles INSTANCE = new UnsupportedWorkingFiles();

    private UnsupportedWorkingFiles() {
    }

    @Override
    public File tagIndexFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File musicModelFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File activityStreamFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File untaggedSuggestionsFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File fileInfoFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File untaggedSuggestionsOnlineFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File lookupServiceFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File explicitLinkedReleasesFile() {
        throw new UnsupportedOperationException();
    }
}
