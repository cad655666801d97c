/*
 * Reports a track whose number could not be read, or whose expected format could not be worked
 * out, as a noncompliant part whose detail embeds the exception message.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.ObjectStreamException;
import java.io.Serializable;

class FailedToAssessTrackNumberFormat extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	/**
	 * Kept so the serialisation proxy can carry the exception across and rebuild the detail from
	 * it.
	 */
	private final Exception e;

	public FailedToAssessTrackNumberFormat(Exception e) {
		super(CommonTags.TRACK_NUMBER,
				"Track number", ComplianceState.NONCOMPLIANT,
				"Couldn't assess track number format: "+e.getMessage());
		this.e = e;
	}
	
	private Object writeReplace() throws ObjectStreamException {
		return new FailedToAssessTrackNumberFormatSerialisationProxy(this, e);
	}

	private static final class FailedToAssessTrackNumberFormatSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy{
		private final Exception e;

		public FailedToAssessTrackNumberFormatSerialisationProxy(
				FailedToAssessTrackNumberFormat failedToAssessTrackNumberFormat, Exception e) {
			super(failedToAssessTrackNumberFormat);
			this.e = e;
		}
		/**
		 * Rebuilding through the constructor recomputes the detail text from the restored
		 * exception's message.
		 */
		private Object readResolve() throws ObjectStreamException{
			return new FailedToAssessTrackNumberFormat(e);
		}
		
	}

}
