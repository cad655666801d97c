/*
 * Read-side contract for a policy source: list every music policy it holds, or look one up by its
 * MusicPolicyName.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyContext;

import java.util.List;

public interface MusicPolicyClientInternal {
    List<MusicPolicy<? extends PolicyContext>> getPolicies();
	MusicPolicy<? extends PolicyContext> findPolicy(MusicPolicyName name);
}
