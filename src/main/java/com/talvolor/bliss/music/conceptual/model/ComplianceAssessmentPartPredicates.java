/*
 * Provides Guava predicates that filter ComplianceAssessmentPart by responses and summary; the
 * response checks fetch responses with NullResponseBroker.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

public class ComplianceAssessmentPartPredicates {
	public static final Predicate<ComplianceAssessmentPart> HAS_RESPONSES = new Predicate<ComplianceAssessmentPart>() {
		@Override public boolean apply(ComplianceAssessmentPart input) {
			return !Iterables.isEmpty(input.getResponses(NullResponseBroker.INSTANCE));
		}
		@Override public String toString() {
			return "has responses";
		}
	};
	
	public static Predicate<ComplianceAssessmentPart> summaryEquals(final String string) {
		return new Predicate<ComplianceAssessmentPart>() {
			@Override public boolean apply(ComplianceAssessmentPart input) {
				// A part whose summary is null throws NullPointerException here.
				return input.getSummary().equals(string);
			}
		};
	}
	
	public static Predicate<ComplianceAssessmentPart> responseCount(final int expectedCount) {
		return new Predicate<ComplianceAssessmentPart>() {
			@Override public boolean apply(ComplianceAssessmentPart input) {
				// Iterables.size walks the whole iterable, and a count of 0 matches exactly the
				// parts that HAS_RESPONSES rejects.
				return expectedCount == Iterables.size(input.getResponses(NullResponseBroker.INSTANCE)); 
			}
			@Override public String toString() {
				return "responseCount=="+expectedCount;
			}
		};
	}
}
