package com.talvolor.bliss.music.conceptual.model;

/**
 * An error met while assessing compliance.
 */
public interface ComplianceError {
	String getSummary();

	String getDetail();
}
