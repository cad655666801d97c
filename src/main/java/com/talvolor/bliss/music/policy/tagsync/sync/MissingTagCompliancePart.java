/*
 * Holds the shared identity of the missing-tag check: its assessment id, summarised as "Missing
 * tags", and the part name.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;

public class MissingTagCompliancePart {
    public static final ComplianceAssessmentIdentification CAP_ID = ComplianceAssessmentIdentification.valueOf("MissingTagCompliancePart").withSummary("Missing tags");
    /**
     * Both the compliant and the noncompliant missing-tag parts take their name from this
     * constant, so they report under one name.
     */
    public static final String NAME = "missingTag";
}
