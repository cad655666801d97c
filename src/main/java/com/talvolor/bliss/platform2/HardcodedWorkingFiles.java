/*
 * Supplies working file locations that are fixed at construction instead of derived from a
 * directory layout. Each of the eight locations is held as a Guava Optional, and each accessor
 * unwraps it with orNull, so an unset location comes back as null. The no-argument constructor
 * leaves every location unset. musicModelIn and tagIndexInIn build modified copies, so an instance
 * is configured step by step without being mutated.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.google.common.base.Optional;

import java.io.File;

public class HardcodedWorkingFiles implements WorkingFiles {
    private final Optional<File> musicModelFile;
    private final Optional<File> tagIndexFile;
    private final Optional<File> activityStreamFile;
    private final Optional<File> untaggedSuggestionsFile;
    private final Optional<File> fileInfoFile;
    private final Optional<File> untaggedSuggestionsOnlineFile;
    private final Optional<File> lookupServiceFile;
    private final Optional<File> explicitRelsFile;

    /**
     * All eight locations are absent, so every accessor returns null until a copy with a file is
     * built.
     */
    public HardcodedWorkingFiles() {
        this(Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent(),
                Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent());
    }

    /**
     * Each argument must be a non-null Optional, because the accessors call orNull on it. An
     * absent Optional means that accessor returns null.
     */
    public HardcodedWorkingFiles(Optional<File> musicModelFile, Optional<File> tagIndexFile,
            Optional<File> activityStreamFile, Optional<File> untaggedSuggestionsFile, Optional<File> fileInfoFile,
            Optional<File> untaggedSuggestionsOnlineFile, Optional<File> lookupServiceFile,
            Optional<File> explicitRelsFile) {
        this.musicModelFile = musicModelFile;
        this.tagIndexFile = tagIndexFile;
        this.activityStreamFile = activityStreamFile;
        this.untaggedSuggestionsFile = untaggedSuggestionsFile;
        this.fileInfoFile = fileInfoFile;
        this.untaggedSuggestionsOnlineFile = untaggedSuggestionsOnlineFile;
        this.lookupServiceFile = lookupServiceFile;
        this.explicitRelsFile = explicitRelsFile;
    }

    @Override
    public File tagIndexFile() {
        return tagIndexFile.orNull();
    }

    @Override
    public File activityStreamFile() {
        return activityStreamFile.orNull();
    }

    @Override
    public File musicModelFile() {
        return musicModelFile.orNull();
    }

    @Override
    public File untaggedSuggestionsFile() {
        return untaggedSuggestionsFile.orNull();
    }

    @Override
    public File fileInfoFile() {
        return fileInfoFile.orNull();
    }

    @Override
    public File untaggedSuggestionsOnlineFile() {
        return untaggedSuggestionsOnlineFile.orNull();
    }

    @Override
    public File lookupServiceFile() {
        return lookupServiceFile.orNull();
    }

    public File explicitLinkedReleasesFile() {
        return explicitRelsFile.orNull();
    }

    /**
     * Returns a new instance with only the music model location replaced, and the receiver is
     * unchanged. A null file becomes absent through fromNullable, so musicModelIn(null) clears the
     * location. For example, new HardcodedWorkingFiles().musicModelIn(f) returns f from
     * musicModelFile() and null from every other accessor.
     */
    public HardcodedWorkingFiles musicModelIn(File file) {
        return new HardcodedWorkingFiles(Optional.fromNullable(file), tagIndexFile, activityStreamFile,
                untaggedSuggestionsFile, fileInfoFile, untaggedSuggestionsOnlineFile, lookupServiceFile,
                explicitRelsFile);
    }

    /**
     * Follows the same copy-with-one-change pattern for the tag index location.
     */
    public HardcodedWorkingFiles tagIndexInIn(File file) {
        return new HardcodedWorkingFiles(musicModelFile, Optional.fromNullable(file), activityStreamFile,
                untaggedSuggestionsFile, fileInfoFile, untaggedSuggestionsOnlineFile, lookupServiceFile,
                explicitRelsFile);
    }

}
