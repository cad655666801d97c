package com.talvolor.bliss.music.conceptual.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public final class ComplianceStateUtils {
	/**
	 * The states from least compliant to compliant: the order of the music model's state index.
	 */
	public static final List<ComplianceState> COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST = ImmutableList.of(
			ComplianceState.NONCOMPLIANT, ComplianceState.UNKNOWN, ComplianceState.IRRELEVANT, ComplianceState.COMPLIANT);

	private ComplianceStateUtils() {
	}

	public static Comparator<ComplianceState> compliantLeastComparator() {
		return Ordering.explicit(COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST);
	}
}
