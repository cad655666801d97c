package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;

/**
 * Factories for ComplianceExecution: a compliance together with the number of fixes it cost.
 */
@SuppressWarnings("rawtypes")
public final class ComplianceExecutions {
	private ComplianceExecutions() {
	}

	/**
	 * The compliance came at no cost.
	 */
	public static <T extends Compliance> ComplianceExecution<T> free(T compliance) {
		return new ImmutableComplianceExecution<T>(compliance, 0);
	}

	public static <T extends Compliance> ComplianceExecution<T> itllCostYa(T compliance, int cost) {
		return new ImmutableComplianceExecution<T>(compliance, cost);
	}

	/**
	 * The execution also changed the album to the one given.
	 */
	public static <T extends Compliance> ComplianceExecution<T> itllCostYa(T compliance, int cost, Album updatedAlbum) {
		return new ImmutableComplianceExecution<T>(compliance, cost).changedAlbum(updatedAlbum);
	}
}
