/*
 * Guava predicates that test a ComplianceAssessmentPart by its state, detail, summary or id. The
 * two state checks are shared constants, and the rest are built per call around a captured value.
 * Each one calls equals on the part's own getter result, so a part whose getter returns null
 * throws NullPointerException instead of failing the test.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Predicate;

public class ComplianceAssessmentPartPredicates {

	
	public final static Predicate<ComplianceAssessmentPart> IS_COMPLIANT = new Predicate<ComplianceAssessmentPart>(){

		@Override
		public boolean apply(ComplianceAssessmentPart input) {
			return input.getState().equals(ComplianceState.COMPLIANT);
		}

	};

	public final static Predicate<ComplianceAssessmentPart> IS_NON_COMPLIANT = new Predicate<ComplianceAssessmentPart>(){

		@Override
		public boolean apply(ComplianceAssessmentPart input) {
			return input.getState().equals(ComplianceState.NONCOMPLIANT);
		}
		
	};

	/**
	 * Matching is exact and case-sensitive. The captured detail may be null, since it is only ever
	 * the argument to equals.
	 */
	public static Predicate<ComplianceAssessmentPart> detailEquals(final String detail) {
		return new Predicate<ComplianceAssessmentPart>(){

			@Override
			public boolean apply(ComplianceAssessmentPart input) {
				return input.getDetail().equals(detail);
			}
			
		};
	}
	
	public static Predicate<ComplianceAssessmentPart> summaryEquals(final String summary) {
		return new Predicate<ComplianceAssessmentPart>(){

			@Override
			public boolean apply(ComplianceAssessmentPart input) {
				return input.getSummary().equals(summary);
			}
			
		};
	}

	/**
	 * The wildcard return type lets it go straight into Iterables.find over a collection of parts,
	 * as CompliancyPredicates.partIs does.
	 */
	public static Predicate<? super ComplianceAssessmentPart> idIs(final ComplianceAssessmentIdentification capId) {
		return new Predicate<ComplianceAssessmentPart>(){

			@Override
			public boolean apply(ComplianceAssessmentPart input) {
				return input.getId().equals(capId);
			}
			
		};
	}

	public static Predicate<? super ComplianceAssessmentPart> stateIs(final ComplianceState state) {
		return new Predicate<ComplianceAssessmentPart>(){

			@Override
			public boolean apply(ComplianceAssessmentPart input) {
				return input.getState().equals(state);
			}
		};
	}

}
