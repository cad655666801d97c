/*
 * Distributor that does nothing: activation and enforcement requests are ignored, every policy
 * reports inactive, and no active policies are listed.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.music.conceptual.model.NullMusicModelListener;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;

import java.util.Collection;
import java.util.Collections;

public class NullMusicPolicyDistributor extends NullMusicModelListener implements MusicPolicyDistributor {

	protected NullMusicPolicyDistributor() {
	}
	
	/**
	 * Despite its name, each call builds a new instance; the protected constructor also lets
	 * subclasses reuse this no-op behaviour.
	 */
	public static NullMusicPolicyDistributor INSTANCE() {
		return new NullMusicPolicyDistributor();
	}

	public void activate(MusicPolicyName policyName) {
	}
	
	public void deactivate(MusicPolicyName policyName) {
	}
	
	public boolean isActive(MusicPolicyName policyName) {
		return false;
	}
	public void enforceAll(MusicPolicyName name) {
	}

	public void enforceMissed(MusicPolicyName name) {		
	}

	public Collection<MusicPolicyName> getActivePolicies() {
		return Collections.emptyList();
	}
}
