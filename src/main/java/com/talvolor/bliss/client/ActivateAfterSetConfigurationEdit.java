/*
 * Activation edit used after a configuration was set in the chain; unlike ActivateEdit, its commit
 * re-runs compliance for the whole music model after applying the chain, and further activate or
 * deactivate calls keep producing the AfterSet variants.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;

class ActivateAfterSetConfigurationEdit extends ActivateEdit {

    public ActivateAfterSetConfigurationEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit childConfigEdit) {
        super(ctx, childConfigEdit);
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
