package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;

import java.io.Serializable;

/**
 * Stands for all file paths when the pattern couldn't be used, e.g. because it doesn't lex.
 */
class FileOrgErrorComplianceAssessmentPart extends DefaultComplianceAssessmentPart implements FilenameComplianceAssessmentPart, Serializable {

	public FileOrgErrorComplianceAssessmentPart(final String message) {
		super("File path", ComplianceState.UNKNOWN, message);
	}

	@Override
	public MusicPolicyName getSource() {
		return FileOrgPolicy.NAME;
	}
}
