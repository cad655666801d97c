/*
 * Holds the ROOT and NULL assessment identifications and finds an assessment within a compliance
 * by identification.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

public final class ComplianceAssessmentIdentifications {
	/**
	 * The root always has a summary
	 */
	public static final ComplianceAssessmentIdentification ROOT = ComplianceAssessmentIdentification.valueOf("ROOT")
	        .withSummary("Overall compliance");
	/**
	 * Using NULL indicates no unique identification
	 */
	public static final ComplianceAssessmentIdentification NULL = ComplianceAssessmentIdentification.valueOf(null);

	/**
	 * ROOT resolves to the compliance itself, cast to ComplianceAssessment; any other id gives the
	 * first part whose id matches, or absent if none does. capId must be non-null, since equals is
	 * called on it.
	 */
	public static Optional<ComplianceAssessment> find(Compliance compliance, final ComplianceAssessmentIdentification capId) {
		if (capId.equals(ROOT))
			return Optional.of((ComplianceAssessment) compliance);
		return Optional.fromNullable((ComplianceAssessment) Iterables.find(compliance.getParts(),
		        ComplianceAssessmentPartPredicates.idIs(capId), null));
	}
}
