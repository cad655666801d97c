/*
 * Records an MP4 track as compliant for track-number format, because padding is not checked for
 * that format. All its values are fixed, so it holds no state of its own.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.ObjectStreamException;
import java.io.Serializable;

class Mp4TrackNumberFormatPart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	public Mp4TrackNumberFormatPart() {
		super(CommonTags.TRACK_NUMBER, "Track number", ComplianceState.COMPLIANT,
				"MP4s do not support padded track numbers");
	}
	
	/**
	 * The proxy's readResolve builds a fresh part with the no-argument constructor, since nothing
	 * else needs restoring.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new Mp4TrackNumberFormatPartSerialisationProxy(this);
	}
	
	private static final class Mp4TrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy{

		public Mp4TrackNumberFormatPartSerialisationProxy(
				Mp4TrackNumberFormatPart mp4TrackNumberFormatPart) {
			super(mp4TrackNumberFormatPart);
		}
		private Object readResolve() throws ObjectStreamException{
			return new Mp4TrackNumberFormatPart();
		}
		
	}

}
