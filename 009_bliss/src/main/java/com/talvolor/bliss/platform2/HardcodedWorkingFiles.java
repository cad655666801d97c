/*
 * Holds six fixed working-file locations, each optional, chosen at construction. Accessors return
 * null for any absent location. musicModelIn and tagIndexInIn return a new instance with one
 * location replaced and the rest carried over, so an existing instance never changes.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.google.common.base.Optional;

import java.io.File;

import org.apache.log4j.Logger;

public class HardcodedWorkingFiles implements WorkingFiles {

	private static final Logger LOG = Logger.getLogger(HardcodedWorkingFiles.class);

	private final Optional<File> musicModelFile;

	private final Optional<File> tagIndexFile;

	private final Optional<File> activityStreamFile;

	private final Optional<File> untaggedSuggestionsFile;

	private final Optional<File> fileInfoFile;

	private final Optional<File> untaggedSuggestionsOnlineFile;

	/**
	 * With the no-argument constructor, every accessor returns null until locations are supplied
	 * through the copy methods.
	 */
	public HardcodedWorkingFiles() {
		this(Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent(), Optional.<File> absent(),
				Optional.<File> absent(), Optional.<File> absent());
	}

	public HardcodedWorkingFiles(final Optional<File> musicModelFile, final Optional<File> tagIndexFile, final Optional<File> activityStreamFile,
			final Optional<File> untaggedSuggestionsFile, final Optional<File> fileInfoFile, Optional<File> untaggedSuggestionsOnlineFile) {
		this.musicModelFile = musicModelFile;
		this.tagIndexFile = tagIndexFile;
		this.activityStreamFile = activityStreamFile;
		this.untaggedSuggestionsFile = untaggedSuggestionsFile;
		this.fileInfoFile = fileInfoFile;
		this.untaggedSuggestionsOnlineFile = untaggedSuggestionsOnlineFile;
	}

	@Override
	public File tagIndexFile() {
		// orNull turns an absent location into null, so callers must handle null.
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

	/**
	 * A null file becomes Optional.absent(), so musicModelFile() then returns null; the five other
	 * locations are copied unchanged.
	 */
	public HardcodedWorkingFiles musicModelIn(final File file) {
		return new HardcodedWorkingFiles(Optional.fromNullable(file), tagIndexFile, activityStreamFile, untaggedSuggestionsFile, fileInfoFile,
				untaggedSuggestionsOnlineFile);
	}

	/**
	 * The result differs from this instance only in the tag index location; a null argument clears
	 * that location.
	 */
	public HardcodedWorkingFiles tagIndexInIn(final File file) {
		return new HardcodedWorkingFiles(musicModelFile, Optional.fromNullable(file), activityStreamFile, untaggedSuggestionsFile, fileInfoFile,
				untaggedSuggestionsOnlineFile);
	}

}
