package com.talvolor.bliss.music.conceptual.model;

/**
 * How far an assessment has got.
 */
public enum ComplianceProgress {
	NOT_STARTED, PENDING, COMPLETED
}
