package com.talvolor.bliss.music.conceptual.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a compliance or one of its parts. Two identifications are equal when their ids are,
 * whatever their summaries; toString gives the id, which valueOf reads back.
 */
public final class ComplianceAssessmentIdentification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String summary;

	private ComplianceAssessmentIdentification(String id, String summary) {
		this.id = id;
		this.summary = summary;
	}

	public static ComplianceAssessmentIdentification valueOf(String id) {
		return new ComplianceAssessmentIdentification(id, id);
	}

	public ComplianceAssessmentIdentification withSummary(String summary) {
		return new ComplianceAssessmentIdentification(id, summary);
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComplianceAssessmentIdentification
				&& Objects.equals(id, ((ComplianceAssessmentIdentification) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
