/*
 * Same shape as the facade part beside it, except that the superclass hook hands child responses
 * to ResponseHolders.aggregated instead of aggregatedFacade.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;

import java.util.Collection;
import java.util.List;

public class DefaultAggregatedFacadePreserveResponseGranulatityComplianceAssessmentPart<T extends ComplianceAssessmentPart> extends AggregatedFacadeComplianceAssessmentPart<T> {

	public DefaultAggregatedFacadePreserveResponseGranulatityComplianceAssessmentPart(Collection<? extends T> assessmentParts) {
		super(assessmentParts);
	}

	/**
	 * This choice of factory is all that separates the class, since the constructor only forwards
	 * the parts.
	 */
	@Override
	protected ResponseHolder createResponseHolder(List<ResponseHolder> responses) {
		return ResponseHolders.aggregated(responses);
	}
}
