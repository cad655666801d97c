package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;

/**
 * Identifies the assessments of whether tags agree with the album's linked release.
 */
public final class Sync {

    public static final ComplianceAssessmentIdentification CAP_ID = ComplianceAssessmentIdentification.valueOf("SyncedTagCompliancePart").withSummary("Incorrect tags");

    private Sync() {
    }
}
