/*
 * Commits a group of policy configuration edits as one: each child's change is applied in
 * iteration order, then enforceAll runs once and a successful progress is returned.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.AbstractConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;
import com.talvolor.bliss.platform.model.Platform;

public class AggregatedPolicyConfigurationEdit extends AbstractConfigurationEdit {

    private final Iterable<PolicyConfigurationEdit> children;

    public AggregatedPolicyConfigurationEdit(Platform platform, Iterable<PolicyConfigurationEdit> children) {
        super(platform);
        this.children = children;
    }

    @Override
    public PolicyConfigurationProgress commit() {
        // If a child throws, the loop stops with earlier changes already applied, and enforceAll
        // does not run.
        for (PolicyConfigurationEdit child : children) {
            child.performConfigurationChange();
        }
        enforceAll();
        return createSuccessfulPolicyConfigurationProgress();
    }

}
