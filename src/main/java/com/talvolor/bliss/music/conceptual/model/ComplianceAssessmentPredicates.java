/*
 * Provides Guava predicates over ComplianceAssessment that test state, detail text and id.
 * ComplianceAssessmentIdentifications.find uses them to pick assessments out of collections such
 * as a Compliance's parts.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Predicate;

public class ComplianceAssessmentPredicates {
	public static final Predicate<ComplianceAssessment> IS_COMPLIANT = new Predicate<ComplianceAssessment>() {
		// equals is called on the input's state, so a null state throws NullPointerException.
		@Override public boolean apply(ComplianceAssessment input) { return input.getState().equals(ComplianceState.COMPLIANT); }
		@Override public String toString() {
			return "is compliant";
		}
	};
	public static final Predicate<ComplianceAssessment> IS_NON_COMPLIANT = new Predicate<ComplianceAssessment>() {
		@Override public boolean apply(ComplianceAssessment input) { return input.getState().equals(ComplianceState.NONCOMPLIANT); }
		@Override public String toString() {
			return "is non-compliant";
		}
	};
	public static Predicate<ComplianceAssessment> detailEquals(final String string) {
		return new Predicate<ComplianceAssessment>() {
			// Matching is exact and case-sensitive, and a null detail throws.
			@Override public boolean apply(ComplianceAssessment input) { return input.getDetail().equals(string); }
			@Override public String toString() {
				return "Detail equals "+string;
			}
		};
	}
	public static Predicate<ComplianceAssessment> detailContains(final String string) {
		return new Predicate<ComplianceAssessment>() {
			// Matches a substring of the detail, case-sensitive.
			@Override public boolean apply(ComplianceAssessment input) { return input.getDetail().contains(string); }
			@Override public String toString() {
				return "Detail contains "+string;
			}
		};
	}
	/**
	 * The wildcard return type fits Iterables.find over parts. Unlike the others, this predicate
	 * and stateIs don't override toString, so their string form is the default Object one.
	 */
	public static Predicate<? super ComplianceAssessment> idIs(final ComplianceAssessmentIdentification capId) {
		return new Predicate<ComplianceAssessment>() {
			@Override public boolean apply(ComplianceAssessment input) {
				return input.getId().equals(capId);
			}
		};
	}
	/**
	 * Compares with equals, so given COMPLIANT it matches the same inputs as IS_COMPLIANT.
	 */
	public static Predicate<? super ComplianceAssessment> stateIs(final ComplianceState state) {
		return new Predicate<ComplianceAssessment>() {
			@Override public boolean apply(ComplianceAssessment input) {
				return input.getState().equals(state);
			}
		};
	}
}
