/*
 * A compliant part stating that a tag already has a value on an album. For tag YEAR and album
 * "Blue", the detail is "YEAR is present for Blue". Serialization stores only the tag and that
 * detail text, not the album. The private constructor rebuilds the part from those two values when
 * it is read back.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class PresentTagCompliancePart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	public PresentTagCompliancePart(Tag tag, Album album) {
		this(tag, tag.name() + " is present for " + album.getName());
	}

	/**
	 * Takes a ready-made detail, so the proxy can restore the part without the album.
	 */
	private PresentTagCompliancePart(Tag tag, String detail) {
		super(tag, MissingTagCompliancePart.NAME, ComplianceState.COMPLIANT,
				detail, MissingTagCompliancePart.CAP_ID);
	}

	private Object writeReplace() throws ObjectStreamException {
		return new PresentTagCompliancePartSerialisationProxy(tag, getDetail());
	}

	private static final class PresentTagCompliancePartSerialisationProxy
			extends
			DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

		private final String detail;

		public PresentTagCompliancePartSerialisationProxy(Tag tag,
				String detail) {
			super(tag);

			this.detail = detail;
		}

		private Object readResolve() throws ObjectStreamException {
			return new PresentTagCompliancePart(tag, detail);
		}

	}

}
