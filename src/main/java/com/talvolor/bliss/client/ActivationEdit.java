/*
 * Common base for activation and deactivation edits: commit applies the chain and reports success
 * without re-running compliance.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationProgress;

/**
 * Applies the activation/deactivation of the policy to the music policy distributor
 *
 */
abstract class ActivationEdit extends AbstractPolicyConfigurationEdit {

    private final AbstractPolicyConfigurationEdit child;

    public ActivationEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit child) {
        super(ctx);
        this.child = child;
    }

    @Override
    public PolicyConfigurationProgress commit() {
        performConfigurationChange();
        return createSuccessfulPolicyConfigurationProgress();
    }

    @Override
    public final void performConfigurationChange() {
        // This method is final, so subclasses cannot change the order: the child chain is applied
        // before this edit's own change, so the last call in a chain takes effect last.
        child.performConfigurationChange();
        performActivationEdit();
    }

    protected abstract void performActivationEdit();

}
