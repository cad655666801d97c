/*
 * Edit that deactivates the policy in the distributor by name, after its child chain is applied.
 */
package com.talvolor.bliss.client;

public class DeactivateEdit extends ActivationEdit {

    public DeactivateEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit child) {
        super(ctx, child);
    }

    @Override
    protected void performActivationEdit() {
        getDistributor().deactivate(getPolicy().getName());
    }



}
