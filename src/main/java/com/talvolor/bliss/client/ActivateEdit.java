/*
 * Edit that activates the policy in the distributor, by name, after its child chain is applied;
 * commit defers to ActivationEdit and so does not re-run compliance.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationProgress;

public class ActivateEdit extends ActivationEdit {

    public ActivateEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit child) {
        super(ctx, child);
    }

    @Override
    public PolicyConfigurationProgress commit() {
        final PolicyConfigurationProgress retVal = super.commit();
        return retVal;
    }

    @Override
    protected void performActivationEdit() {
        getDistributor().activate(getPolicy().getName());
    }
}
