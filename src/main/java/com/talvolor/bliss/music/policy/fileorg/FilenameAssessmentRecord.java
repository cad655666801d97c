/*
 * Base for the outcome of checking one track's path. It holds the track and its actual path, and
 * each subclass decides what getExpected reports.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;

import java.io.Serializable;

/**
 * What was found for the path of one track.
 */
public abstract class FilenameAssessmentRecord implements Serializable {

	public final Track track;
	public final String actual;

	FilenameAssessmentRecord(final Track track, final String actual) {
		this.track = track;
		this.actual = actual;
	}

	public String getActual() {
		return actual;
	}

	public abstract String getExpected();
}
