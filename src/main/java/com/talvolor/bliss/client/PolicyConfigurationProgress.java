package com.talvolor.bliss.client;

/**
 * Outcome of a committed configuration edit.
 */
public interface PolicyConfigurationProgress {
	String getMessage();

	boolean wasSuccessful();
}
