/*
 * Policy client holding no policies, shared as a single instance: listing gives an empty list, yet
 * lookups still succeed.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyContext;

import java.util.Collections;
import java.util.List;

public class NullMusicPolicyClientInternal implements MusicPolicyClientInternal {
	
	public static final MusicPolicyClientInternal INSTANCE = new NullMusicPolicyClientInternal();

	private NullMusicPolicyClientInternal() {
	}
	
	/**
	 * Every name, known or not, maps to NullMusicPolicy.INSTANCE, so callers never receive null
	 * here.
	 */
	public MusicPolicy<? extends PolicyContext> findPolicy(MusicPolicyName name) {
		return NullMusicPolicy.INSTANCE;
	}
	
	public List<MusicPolicy<? extends PolicyContext>> getPolicies() {
		return Collections.emptyList();
	}

}
