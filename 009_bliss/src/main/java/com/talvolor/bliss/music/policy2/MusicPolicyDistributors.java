/*
 * Static factory that hides which MusicPolicyDistributor gets built; callers receive a
 * PersistedActivationMusicPolicyDistributor wired with the given file, policies and executor.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class MusicPolicyDistributors {

    /**
     * Any IOException raised while constructing the distributor propagates to the caller
     * unchanged.
     */
    public static MusicPolicyDistributor getMusicPolicyDistributor(File disabledPolicyFile, Collection<MusicPolicy> musicPolicies, PolicyCommandExecutor policyCommandExecutor) throws IOException {
    	return new PersistedActivationMusicPolicyDistributor(disabledPolicyFile, musicPolicies, policyCommandExecutor);
    }
}
