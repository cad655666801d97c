package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;

import java.io.IOException;

/**
 * The track's file couldn't be read, so its expected path is unknown.
 */
public class FilenameUncompliantCouldntReadExistingFileAssessmentRecord extends FilenameAssessmentRecord {

	private final IOException exception;

	public FilenameUncompliantCouldntReadExistingFileAssessmentRecord(final Track track, final String actual, final IOException exception) {
		super(track, actual);
		this.exception = exception;
	}

	@Override
	public String getExpected() {
		return "Couldn't read the file: " + exception.getMessage();
	}
}
