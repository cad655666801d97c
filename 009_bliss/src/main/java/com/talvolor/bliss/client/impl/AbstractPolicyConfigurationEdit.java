/*
 * Builds edits into a chain: activate, deactivate and setConfiguration each return a new edit that
 * keeps the current one as its child, so a caller strings calls together and commits the last
 * edit. The shared context supplies the platform to the superclass and the distributor, policy and
 * configuration provider through the protected getters.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;

public abstract class AbstractPolicyConfigurationEdit extends AbstractConfigurationEdit implements PolicyConfigurationEdit {

    /**
     * The same context object is passed unchanged to every edit created from this one, so all
     * edits in a chain act on one policy.
     */
    private final PolicyConfigurationEditContext ctx;

    public AbstractPolicyConfigurationEdit(PolicyConfigurationEditContext ctx) {
        super(ctx.platform);
        this.ctx = ctx;
    }

    @Override
    public PolicyConfigurationEdit activate() {
        return new ActivateEdit(ctx, this);
    }

    @Override
    public PolicyConfigurationEdit deactivate() {
        return new DeactivateEdit(ctx, this);
    }

    @Override
    public PolicyConfigurationEdit setConfiguration(MusicPolicyConfiguration config) {
        return new SetConfigurationEdit(ctx, config, this);
    }

    protected PolicyConfigurationEditContext getContext() {
        return ctx;
    }

    protected MusicPolicyDistributor getDistributor() {
        return ctx.distributor;
    }

    protected MusicPolicy getPolicy() {
        return ctx.policy;
    }

    protected MusicPolicyConfigurationProvider getConfigurationProvider() {
        return ctx.configProvider;
    }

}
