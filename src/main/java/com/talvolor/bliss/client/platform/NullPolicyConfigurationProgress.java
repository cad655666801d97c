/*
 * Progress singleton that reports a null message and no success.
 */
package com.talvolor.bliss.client.platform;

import com.talvolor.bliss.client.PolicyConfigurationProgress;

public class NullPolicyConfigurationProgress implements PolicyConfigurationProgress {
	
	public static final PolicyConfigurationProgress INSTANCE = new NullPolicyConfigurationProgress();
	
	/**
	 * Private so INSTANCE remains the only object.
	 */
	private NullPolicyConfigurationProgress() {
	}

	public String getMessage() {
		return null;
	}

	public boolean wasSuccessful() {
		return false;
	}
	
}
