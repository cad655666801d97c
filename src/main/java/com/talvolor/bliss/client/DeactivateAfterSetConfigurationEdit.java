/*
 * Deactivation edit used after a configuration was set in the chain; its commit applies the chain,
 * deactivates the policy and then re-runs compliance for the whole music model, and further
 * activate or deactivate calls return the AfterSet variants.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;

class DeactivateAfterSetConfigurationEdit extends DeactivateEdit {

    public DeactivateAfterSetConfigurationEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit childEdit) {
        super(ctx, childEdit);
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
}
