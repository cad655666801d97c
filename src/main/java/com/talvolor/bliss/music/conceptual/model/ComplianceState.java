package com.talvolor.bliss.music.conceptual.model;

/**
 * The outcome of assessing something against a policy.
 */
public enum ComplianceState {
	COMPLIANT, NONCOMPLIANT, UNKNOWN, IRRELEVANT
}
