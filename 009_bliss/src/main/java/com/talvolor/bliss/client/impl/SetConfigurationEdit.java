/*
 * Edit that applies a new configuration to the policy after the changes of its child edit. Commit
 * applies the whole chain and then re-runs compliance for the whole music model. Activate and
 * deactivate after this edit return the AfterSet variants, which also re-run compliance on commit.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;

import java.io.IOException;

/**
 * Updates a policy configuration.
 * <p>
 * Expects activation and deactivation to be done later.
 */
public class SetConfigurationEdit extends AbstractPolicyConfigurationEdit {


    private final MusicPolicyConfiguration config;
    private final AbstractPolicyConfigurationEdit child;

    public SetConfigurationEdit(PolicyConfigurationEditContext ctx, MusicPolicyConfiguration config, AbstractPolicyConfigurationEdit childEdit) {
        super(ctx);
        this.config = config;
        this.child = childEdit;
    }

    @Override
    public PolicyConfigurationEdit activate() {
        return new ActivateAfterSetConfigurationEdit(getContext(), this);
    }

    @Override
    public PolicyConfigurationEdit deactivate() {
        return new DeactivateAfterSetConfigurationEdit(getContext(), this);
    }



    @Override
    public PolicyConfigurationProgress commit() {
        performConfigurationChange();
        enforceAll();
        return createSuccessfulPolicyConfigurationProgress();
    }

    @Override
    public void performConfigurationChange(){
        // The child chain runs first, so earlier edits have already been applied by the time this
        // configuration is validated.
        child.performConfigurationChange();

        try {
            // The steps run in order: validate, store under the policy's name, then update the
            // policy itself; an exception from an earlier step skips the later ones.
            getPolicy().validateConfiguration(config);
            getConfigurationProvider().store(getPolicy().getName(), config);
            getPolicy().updateConfiguration(config);
        } catch (IOException e) {
            // An IOException from these calls is rethrown unchecked, with the original kept as the
            // cause.
            throw new RuntimeException("Failed to update configuration. The policy configuration has not been changed.", e);
        }
    }






}
