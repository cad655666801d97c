/*
 * No-op configuration edit shared as a single instance. Each fluent method returns that same
 * instance. commit returns the matching no-op progress, and performConfigurationChange does
 * nothing.
 */
package com.talvolor.bliss.client.platform;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;

public class NullPolicyConfigurationEdit implements
		PolicyConfigurationEdit {

	public static final PolicyConfigurationEdit INSTANCE = new NullPolicyConfigurationEdit();
	
	/**
	 * Private so INSTANCE remains the only object of this class.
	 */
	private NullPolicyConfigurationEdit() {
	}

	public PolicyConfigurationEdit activate() {
		return INSTANCE;
	}

	public PolicyConfigurationProgress commit() {
		return NullPolicyConfigurationProgress.INSTANCE;
	}

	public PolicyConfigurationEdit deactivate() {
		return INSTANCE;
	}

	public PolicyConfigurationEdit setConfiguration(
			MusicPolicyConfiguration config) {
		return INSTANCE;
	}

	public void performConfigurationChange() {
	}

}
