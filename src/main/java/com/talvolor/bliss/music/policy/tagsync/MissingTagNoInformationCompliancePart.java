/*
 * A noncompliant part for a required tag that is unset on the album and for which the tag source
 * returned no values, so it carries no suggestion. It uses the same "missingTag" name and
 * identification as MissingTagCompliancePart. Serialization stores only the tag through a proxy,
 * whose readResolve rebuilds the part from that tag alone.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class MissingTagNoInformationCompliancePart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	public MissingTagNoInformationCompliancePart(Tag tag) {
		super(tag, "missingTag", ComplianceState.NONCOMPLIANT, "Unset, couldn't find information", MissingTagCompliancePart.CAP_ID);
	}
	
	private Object writeReplace() throws ObjectStreamException
	{
		return new MissingTagNoInformationCompliancePartSerialisationProxy(tag);
	}
	
	
	private final static class MissingTagNoInformationCompliancePartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy
	{

		public MissingTagNoInformationCompliancePartSerialisationProxy(Tag tag) {
			super(tag);
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			return new MissingTagNoInformationCompliancePart(tag);
		}
		
	}
	
	/**
	 * Reports the tag sync policy name as the source of this part.
	 */
	public MusicPolicyName getSource() {
		return TagSyncPolicyName.NAME;
	}

}
