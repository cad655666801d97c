/*
 * A noncompliant part for one track, whose message names the track and states its actual and
 * expected path.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A track whose path is wrong, or couldn't be worked out.
 */
class FilenameUncompliantAssessmentPart<T extends FilenameAssessmentRecord> extends DefaultFilenameComplianceAssessmentPart<T> implements Serializable {

	public FilenameUncompliantAssessmentPart(final T assessmentRecord) {
		// The track's name falls back to the actual path when absent, e.g. "Intro"'s path: a/1.mp3
		// should be b/01 Intro.mp3.
		super(assessmentRecord, ComplianceState.NONCOMPLIANT,
				"\"" + assessmentRecord.track.getName().getOrElse(assessmentRecord.actual) + "\"'s path: " + assessmentRecord.actual
						+ " should be " + assessmentRecord.getExpected());
	}

	/**
	 * Only the record is written. readResolve builds a new part from it, so the message is worked
	 * out again rather than stored.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new FilenameUncompliantAssessmentPartSerialisationProxy<T>(assessmentRecord);
	}

	private static final class FilenameUncompliantAssessmentPartSerialisationProxy<T extends FilenameAssessmentRecord> extends
			DefaultFilenameComplianceAssessmentPart.DefaultFilenameComplianceAssessmentPartSerialisationProxy<T> {

		public FilenameUncompliantAssessmentPartSerialisationProxy(final T assessmentRecord) {
			super(assessmentRecord);
		}

		private Object readResolve() throws ObjectStreamException {
			return new FilenameUncompliantAssessmentPart<T>(assessmentRecord);
		}
	}
}
