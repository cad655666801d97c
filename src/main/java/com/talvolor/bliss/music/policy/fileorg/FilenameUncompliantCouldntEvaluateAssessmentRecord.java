package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.fileorg.pattern.CouldntEvaluateException;

/**
 * The pattern couldn't give a path for the track, e.g. because a tag it names is unset.
 */
public class FilenameUncompliantCouldntEvaluateAssessmentRecord extends FilenameAssessmentRecord {

	private final String message;

	public FilenameUncompliantCouldntEvaluateAssessmentRecord(final Track track, final String actual, final CouldntEvaluateException exception) {
		super(track, actual);
		this.message = exception.getMessage();
	}

	@Override
	public String getExpected() {
		return "Couldn't work out the path: " + message;
	}
}
