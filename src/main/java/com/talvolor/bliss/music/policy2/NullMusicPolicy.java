/*
 * A do-nothing music policy, exposed as the single instance INSTANCE. Enforcing it yields a
 * NullPolicyCommand, and any configuration is accepted and maps to the identity query modifier. It
 * returns NullPolicyContext.INSTANCE for any platform and reports no compliance assessment types.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.NullPolicyCommand;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.lookup.IdentityQueryModifier$;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;

public class NullMusicPolicy implements MusicPolicy {
    public static final MusicPolicy INSTANCE = new NullMusicPolicy();

    /**
     * Private, so INSTANCE is the only object this class creates.
     */
    private NullMusicPolicy() {
    }

    @Override
    public PolicyCommand enforce() {
        return new NullPolicyCommand();
    }

    @Override
    public MusicPolicyName getName() {
        // The name is built from the fully qualified class name,
        // com.talvolor.bliss.music.policy2.NullMusicPolicy, so every call passes the same string.
        return MusicPolicyName.valueOf(this.getClass().getName());
    }

    @Override

    public QueryModifier updateConfiguration(MusicPolicyConfiguration configuration) {
        return IdentityQueryModifier$.MODULE$;
    }

    @Override
    public void validateConfiguration(MusicPolicyConfiguration config) {

    }

    public String getFriendlyName() {
        return "";
    }

    @Override
    public PolicyContext getContext(Platform platform) {
        return NullPolicyContext.INSTANCE;
    }

    @Override
    public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
        return ImmutableList.of();
    }
}
