/*
 * Records a track whose path already matches the expected pattern, fixing the state as COMPLIANT
 * and building a message that quotes the track name and its actual path. Serialisation writes a
 * proxy holding only the record, and readResolve rebuilds the part through the constructor, so the
 * state and message are derived again from the record.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents a track whose file path is compliant.
 */
class FilenameCompliantAssessmentPart extends DefaultFilenameComplianceAssessmentPart<FilenameCompliantAssessmentRecord> implements Serializable {

	public FilenameCompliantAssessmentPart(FilenameCompliantAssessmentRecord assessmentRecord) {
		super(
				assessmentRecord, 
				ComplianceState.COMPLIANT, 
				"\"" + assessmentRecord.track.getName().get() + "\"'s path: " + assessmentRecord.actual + " is correct"
		);
	}

	/**
	 * Replaced by the proxy during serialisation; its readResolve turns the proxy back into a
	 * FilenameCompliantAssessmentPart.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new FilenameCompliantAssessmentPartSerialisationProxy(assessmentRecord);
	}
	
	private static final class FilenameCompliantAssessmentPartSerialisationProxy extends 
					DefaultFilenameComplianceAssessmentPart.DefaultFilenameComplianceAssessmentPartSerialisationProxy<FilenameCompliantAssessmentRecord> {

		public FilenameCompliantAssessmentPartSerialisationProxy(FilenameCompliantAssessmentRecord assessmentRecord) {
			super(assessmentRecord);
		}

		/**
		 * Goes through the public constructor, so the COMPLIANT state and the message are
		 * recomputed rather than read from the stream.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new FilenameCompliantAssessmentPart(assessmentRecord);
		}
	}
}
