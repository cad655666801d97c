/*
 * Holds a Guava function that maps a policy configuration to its policy name, for use with
 * transform or index utilities.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.google.common.base.Function;

public class MusicPolicyConfigurationFunctions {

	public static final Function<MusicPolicyConfiguration, MusicPolicyName> NAME = new Function<MusicPolicyConfiguration, MusicPolicyName>() {
		@Override
		public MusicPolicyName apply(MusicPolicyConfiguration input) {
			return input.getName();
		}
	};
}
