package com.talvolor.bliss.client;

import com.talvolor.bliss.client.PolicyConfigurationProgress;

/**
 * Performs no operations on a Policy Configuration and doesn't activate the policy.
 */
public class EmptyEdit extends AbstractPolicyConfigurationEdit {

    public EmptyEdit(PolicyConfigurationEditContext ctx) {
        super(ctx);
    }

    /**
     * Returns a progress indicator for the Edit
     */
    @Override
    public PolicyConfigurationProgress commit() {
        return createSuccessfulPolicyConfigurationProgress();
    }

    /**
     * Root of every chain started by PolicyConfigurationPolicyWrapper.startEdit; doing nothing
     * here ends the recursion through child edits.
     */
    @Override
    public void performConfigurationChange() {
        //nothing applies on an empty edit
    }
}
