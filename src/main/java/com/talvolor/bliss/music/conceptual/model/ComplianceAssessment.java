package com.talvolor.bliss.music.conceptual.model;

/**
 * The result of an assessment: a whole compliance or one of its parts.
 */
public interface ComplianceAssessment {
	ComplianceAssessmentIdentification getId();

	ComplianceState getState();

	ComplianceProgress getProgress();

	String getDetail();
}
