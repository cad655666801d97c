package com.talvolor.bliss.client;

import com.google.common.base.Predicate;

public class MusicPolicyConfigurationPredicates {

	/**
	 * True for the configurations whose policy the client reports as enabled.
	 */
	public static Predicate<MusicPolicyConfiguration> isEnabled(final Client client) {
		return new Predicate<MusicPolicyConfiguration>() {
			@Override
			public boolean apply(MusicPolicyConfiguration input) {
				return client.isEnabled(input);
			}
		};
	}
}
