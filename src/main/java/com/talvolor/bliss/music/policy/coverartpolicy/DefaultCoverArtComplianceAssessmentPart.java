/*
 * Base for cover-art assessment parts: it passes name, compliance state and description to the
 * general part and reports CoverArtPolicy.NAME as the source of every result.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;

public abstract class DefaultCoverArtComplianceAssessmentPart extends DefaultComplianceAssessmentPart {

	public DefaultCoverArtComplianceAssessmentPart(String name,
			ComplianceState compliant, String resultDescription) {
		super(name, compliant, resultDescription);
	}

	@Override
	public MusicPolicyName getSource() {
		return CoverArtPolicy.NAME;
	}
	
}
