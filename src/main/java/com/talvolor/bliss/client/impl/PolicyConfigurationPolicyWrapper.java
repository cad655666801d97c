/*
 * Adapts a music policy from the policy package to the client MusicPolicy interface: configuration
 * lookups go to the configuration provider and the enabled state comes from the distributor, both
 * keyed by the policy's name. Each startEdit builds a fresh context from the four held
 * collaborators and returns an EmptyEdit as the root of a new edit chain, so nothing changes until
 * a chain built on it is committed.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.EmptyEdit;
import com.talvolor.bliss.client.MusicPolicy;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationEditContext;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.platform.model.Platform;

/**
 * Generically wraps a Policy and access to it's configuration
 */
class PolicyConfigurationPolicyWrapper implements MusicPolicy {

    private final MusicPolicyDistributor distributor;
    private final com.talvolor.bliss.music.policy.MusicPolicy policy;
    private final MusicPolicyConfigurationProvider configProvider;
    private final Platform platform;


    public PolicyConfigurationPolicyWrapper(MusicPolicyDistributor distributor, MusicPolicyConfigurationProvider configProvider, com.talvolor.bliss.music.policy.MusicPolicy policy, Platform platform) {
        // Only the policy is checked; the distributor, provider and platform are stored as given.
        illegalArgIfNull(policy, "Policy must not be null");
        this.distributor = distributor;
        this.configProvider = configProvider;
        this.policy = policy;
        this.platform = platform;
    }



    private void illegalArgIfNull(Object target, String msg) {
        if (target == null) throw new IllegalArgumentException(msg);
    }

    @Override
    public MusicPolicyConfiguration getConfiguration() {
        return configProvider.lookup(policy.getName());
    }

    @Override
    public PolicyConfigurationEdit startEdit() {
        // Each call starts an independent chain whose root applies nothing by itself.
        return new EmptyEdit(new PolicyConfigurationEditContext(distributor, configProvider, policy, platform));
    }

    @Override
    public boolean isEnabled() {
        // The enabled state reflects the distributor's current activation state, not anything held
        // in this wrapper.
        return distributor.isActive(policy.getName());
    }

    @Override
    public MusicPolicyName getName() {
        return policy.getName();
    }

    @Override
    public String getFriendlyName() {
        return policy.getFriendlyName();
    }

}
