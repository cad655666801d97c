/*
 * A do-nothing MusicPolicyConfiguration shared through INSTANCE. It names the null policy and
 * reports no property values. Updates and removals are ignored: each returns this same unchanged
 * object, so callers chaining calls keep an empty configuration.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicyName;

import java.util.Properties;

public class NullMusicPolicyConfiguration implements MusicPolicyConfiguration {

	public static final NullMusicPolicyConfiguration INSTANCE = new NullMusicPolicyConfiguration();

	/**
	 * The name of the null policy.
	 */
	@Override
	public MusicPolicyName getName() {
		// NullMusicPolicy sits in this package, so the name is its fully qualified class name,
		// com.talvolor.bliss.music.policy2.NullMusicPolicy.
		return MusicPolicyName.valueOf(NullMusicPolicy.class.getName());
	}

	@Override
	public String getProperty(String configurationKey) {
		return null;
	}

	@Override
	public MusicPolicyConfiguration updateProperty(String configurationKey, String newValue) {
		return this;
	}

	@Override
	public Properties getProperties() {
		// A fresh empty Properties each call, so a caller changing it affects nothing here.
		return new Properties();
	}

	@Override
	public MusicPolicyConfiguration removeProperty(String missingTagsKey) {
		return this;
	}

}
