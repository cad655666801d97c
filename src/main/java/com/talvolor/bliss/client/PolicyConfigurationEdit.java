package com.talvolor.bliss.client;

/**
 * An edit of one policy. activate, deactivate and setConfiguration return a new edit wrapping this
 * one; nothing is applied before commit.
 */
public interface PolicyConfigurationEdit extends ConfigurationEdit {
	PolicyConfigurationEdit activate();

	PolicyConfigurationEdit deactivate();

	PolicyConfigurationEdit setConfiguration(MusicPolicyConfiguration config);

	/**
	 * Applies the whole chain, innermost edit first, without re-evaluating compliance.
	 */
	void performConfigurationChange();
}
