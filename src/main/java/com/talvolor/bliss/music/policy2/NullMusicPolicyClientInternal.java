/*
 * A music policy client with no policies, exposed as the single instance INSTANCE. Its policy list
 * and modifier map are empty, and configuration updates store nothing and return the identity
 * query modifier.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.lookup.IdentityQueryModifier$;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NullMusicPolicyClientInternal implements MusicPolicyClientInternal {
    public static final MusicPolicyClientInternal INSTANCE = new NullMusicPolicyClientInternal();

    private NullMusicPolicyClientInternal() {
    }

    @Override
    public MusicPolicy<? extends PolicyContext> findPolicy(MusicPolicyName name) {
        // Returns NullMusicPolicy for every name, so lookups never yield null even though
        // getPolicies is empty.
        return NullMusicPolicy.INSTANCE;
    }

    @Override
    public List<MusicPolicy<? extends PolicyContext>> getPolicies() {
        return Collections.emptyList();
    }

    @Override
    public QueryModifier updateConfiguration(MusicPolicy policy, MusicPolicyConfiguration config) {
        // Neither validates nor stores the configuration.
        return IdentityQueryModifier$.MODULE$;
    }

    @Override

    public Map<MusicPolicyName, QueryModifier> getQueryModifiers() {
        return ImmutableMap.of();
    }
}
