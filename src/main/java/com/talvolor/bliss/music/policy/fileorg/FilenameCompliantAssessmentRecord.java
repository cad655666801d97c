package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;

/**
 * The track's path is the one the pattern gives.
 */
public class FilenameCompliantAssessmentRecord extends FilenameAssessmentRecord {

	public FilenameCompliantAssessmentRecord(final Track track, final String actual) {
		super(track, actual);
	}

	@Override
	public String getExpected() {
		return actual;
	}
}
