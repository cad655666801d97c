/*
 * Records a compliant track-number result whose tag, name, state and detail are all fixed, so it
 * holds no state of its own.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.ObjectStreamException;
import java.io.Serializable;

class CorrectTrackNumberFormatPart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	public CorrectTrackNumberFormatPart() {
		super(CommonTags.TRACK_NUMBER, "Track number", ComplianceState.COMPLIANT,
				"Correct track number format");
	}
	
	/**
	 * Serialisation swaps in the proxy, whose readResolve just builds a fresh instance because the
	 * no-argument constructor sets every value this part holds.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new CorrectTrackNumberFormatPartSerialisationProxy(this);
	}
	
	private static final class CorrectTrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy{

		public CorrectTrackNumberFormatPartSerialisationProxy(
				CorrectTrackNumberFormatPart correctTrackNumberFormatPart) {
			super(correctTrackNumberFormatPart);
		}
		private Object readResolve() throws ObjectStreamException{
			return new CorrectTrackNumberFormatPart();
		}
		
	}

}
