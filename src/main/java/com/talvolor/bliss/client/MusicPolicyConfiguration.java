package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.platform.model.Platform;

import java.util.Properties;

/**
 * The settings of one policy: string properties keyed without the policy's name. Updates return a
 * new configuration and leave this one unchanged.
 */
public interface MusicPolicyConfiguration {

	MusicPolicyName getName();

	String getProperty(String configurationKey);

	MusicPolicyConfiguration updateProperty(String configurationKey, String newValue);

	MusicPolicyConfiguration removeProperty(String configurationKey);

	Properties getProperties();

	/**
	 * Starts an edit chain for the given policy; nothing changes until the edit is committed.
	 */
	default PolicyConfigurationEdit startEdit(MusicPolicyDistributor distributor, MusicPolicyConfigurationProvider configProvider,
			MusicPolicy policy, Platform platform) {
		return new EmptyEdit(new PolicyConfigurationEditContext(distributor, configProvider, policy, platform));
	}

	/**
	 * Enablement is kept by the distributor, by policy name.
	 */
	default boolean isEnabled(MusicPolicyDistributor distributor) {
		return distributor.isActive(getName());
	}
}
