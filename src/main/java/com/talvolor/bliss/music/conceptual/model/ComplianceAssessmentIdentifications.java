package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

public final class ComplianceAssessmentIdentifications {
	/**
	 * Use to represent the ID of the root
	 */
	public static final ComplianceAssessmentIdentification ROOT = ComplianceAssessmentIdentification.valueOf("ROOT").withSummary("Overall compliance");
	
	/**
	 * This is a placeholder id - it is never expected to match anything 
	 */
	public final static ComplianceAssessmentIdentification NULL = ComplianceAssessmentIdentification.valueOf(null);

	/**
	 * ROOT gives the compliance itself. Any other id gives the first part with an equal id, or
	 * absent if none matches. capId must not be null.
	 */
	public static Optional<ComplianceAssessment> find(final Compliance<?> compliance, final ComplianceAssessmentIdentification capId) {
		if (capId.equals(ROOT)) {
			return Optional.<ComplianceAssessment>of(compliance);
		}
		return Optional.fromNullable(Iterables.find(compliance.getParts(), ComplianceAssessmentPredicates.idIs(capId), null));
	}
}
