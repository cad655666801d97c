package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.MusicModelListener;

import java.util.Collection;

/**
 * Hands each updated album to the active policies, and keeps which policies are active.
 */
public interface MusicPolicyDistributor extends MusicModelListener {
	void activate(MusicPolicyName policyName);

	void deactivate(MusicPolicyName policyName);

	boolean isActive(MusicPolicyName policyName);

	Collection<MusicPolicyName> getActivePolicies();

	/**
	 * Enforces the given policy on the albums that it has not yet assessed.
	 */
	void enforceMissed(MusicPolicyName policyName);
}
