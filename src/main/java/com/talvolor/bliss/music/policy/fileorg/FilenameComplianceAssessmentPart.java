package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;

/**
 * A part of the file organisation compliance of an album.
 */
public interface FilenameComplianceAssessmentPart extends ComplianceAssessmentPart {
}
