package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.coverartpolicy.DefaultCoverArtComplianceAssessmentPart;

/** Base class for assessments that are always compliant, we know these because of they're purely aggregates/containers for other assessments that can be uncompliant. */
public abstract class CompliantAggregatedCoverArtAssessment extends AbstractAggregatedCoverArtAssessment {


    public CompliantAggregatedCoverArtAssessment(CoverArtAssessment... children) {
        super(children);
    }

    /**
     * Always true, so compliance here depends only on the children.
     */
    @Override
    protected boolean isCompliantIgnoreChildren() {
        return true;
    }


    /**
     * The compliance state is fixed to COMPLIANT. Callers supply only the name and the
     * description.
     */
    public static class CompliantAssessmentPart extends DefaultCoverArtComplianceAssessmentPart{

        public CompliantAssessmentPart(String name, String resultDescription) {
            super(name, ComplianceState.COMPLIANT, resultDescription);
        }
    }
}
