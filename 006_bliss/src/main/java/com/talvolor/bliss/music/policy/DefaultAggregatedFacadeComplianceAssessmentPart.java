/*
 * Concrete subclass with no changes, so the descriptor grouping and detail rule of
 * AggregatedFacadeComplianceAssessmentPart can be instantiated directly.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;

import java.util.Collection;

public class DefaultAggregatedFacadeComplianceAssessmentPart<T extends ComplianceAssessmentPart> extends AggregatedFacadeComplianceAssessmentPart<T> {

    public DefaultAggregatedFacadeComplianceAssessmentPart(Collection<? extends T> assessmentParts) {
        super(assessmentParts);
    }
}
