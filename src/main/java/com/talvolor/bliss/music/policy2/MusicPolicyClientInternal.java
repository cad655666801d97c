/*
 * Operations for listing music policies, finding one by name, changing a policy's configuration
 * and reading the query modifier each policy's configuration produced, keyed by policy name.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.lookup.QueryModifier;

import java.util.List;
import java.util.Map;

public interface MusicPolicyClientInternal {

    List<MusicPolicy<? extends PolicyContext>> getPolicies();

    MusicPolicy<? extends PolicyContext> findPolicy(MusicPolicyName name);

    QueryModifier updateConfiguration(MusicPolicy policy, MusicPolicyConfiguration config);

    Map<MusicPolicyName, QueryModifier> getQueryModifiers();
}
