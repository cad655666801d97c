/*
 * Bundles the four collaborators that every policy edit needs; the edit classes read the fields
 * directly through package access, and one instance is handed unchanged down a chain of edits.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.platform.model.Platform;

public class PolicyConfigurationEditContext {
    final MusicPolicyDistributor distributor;
    final MusicPolicyConfigurationProvider configProvider;
    final MusicPolicy policy;
    final Platform platform;

    public PolicyConfigurationEditContext(MusicPolicyDistributor distributor, MusicPolicyConfigurationProvider configProvider, MusicPolicy policy, Platform platform) {

        // No null checks are made here, so each value is stored as given.
        this.distributor = distributor;
        this.configProvider = configProvider;
        this.policy = policy;
        this.platform = platform;
    }


}
