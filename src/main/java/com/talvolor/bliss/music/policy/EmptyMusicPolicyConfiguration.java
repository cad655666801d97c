package com.talvolor.bliss.music.policy;

import com.google.common.collect.ImmutableMap;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;

/**
 * The configuration of a policy that has no settings yet.
 */
public final class EmptyMusicPolicyConfiguration {
	private EmptyMusicPolicyConfiguration() {
	}

	public static MusicPolicyConfiguration forPolicy(MusicPolicyName name) {
		return new MusicPolicyConfigurationFromMap(name, ImmutableMap.<String, String> of());
	}
}
