package com.talvolor.bliss.music.conceptual.model;

import com.google.common.collect.ImmutableList;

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

	/**
	 * MapDB stores this comparator with the state index and reads it back field by field, which
	 * leaves Guava's explicit ordering (transient tables) empty: so an enum ranks by the list.
	 */
	public static Comparator<ComplianceState> compliantLeastComparator() {
		return CompliantLeastComparator.INSTANCE;
	}

	private enum CompliantLeastComparator implements Comparator<ComplianceState> {
		INSTANCE;

		@Override
		public int compare(ComplianceState left, ComplianceState right) {
			return Integer.compare(COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST.indexOf(left),
					COMPLIANT_LEAST_EXPLICIT_ORDERING_LIST.indexOf(right));
		}
	}
}
