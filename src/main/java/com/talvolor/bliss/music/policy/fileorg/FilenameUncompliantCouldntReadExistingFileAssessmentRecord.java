package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;

import java.io.IOException;

/**
 * The track's file couldn't be read, so its expected path is unknown.
 */
public class FilenameUncompliantCouldntReadExistingFileAssessmentRecord extends FilenameAssessmentRecord {

	private final String message;

	public FilenameUncompliantCouldntReadExistingFileAssessmentRecord(final Track track, final String actual, final IOException exception) {
		super(track, actual);
		this.message = exception.getMessage();
	}

	@Override
	public String getExpected() {
		return "Couldn't read the file: " + message;
	}
}
