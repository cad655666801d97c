/*
 * Holds Guava functions over assessments: one reads the id, and a factory builds tests for a given
 * state.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Function;

public final class ComplianceAssessmentFunctions {
	private ComplianceAssessmentFunctions() {
	}

	public static final Function<ComplianceAssessment, ComplianceAssessmentIdentification> ID = new Function<ComplianceAssessment, ComplianceAssessmentIdentification>() {
		@Override
		public ComplianceAssessmentIdentification apply(ComplianceAssessment assessment) {
			return assessment.getId();
		}
	};

	public static Function<ComplianceAssessment, Boolean> isState(final ComplianceState state) {
		return new Function<ComplianceAssessment, Boolean>() {
			@Override
			public Boolean apply(ComplianceAssessment assessment) {
				// Enum equals works as identity here. An assessment with a null state throws
				// NullPointerException.
				return assessment.getState().equals(state);
			}
		};
	}
}
