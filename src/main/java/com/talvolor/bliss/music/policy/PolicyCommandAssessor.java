/*
 * Adapts a PolicyCommand to the Assessor interface: assess runs the command and wraps its
 * compliance as a concluded AssessmentRecord, and fromPolicyCommand gives a Guava function for
 * mapping commands to assessors.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

public class PolicyCommandAssessor<T extends ComplianceAssessmentPart> implements Assessor<Compliance<T>> {

    public final static <T extends ComplianceAssessmentPart> Function<PolicyCommand, PolicyCommandAssessor<T>> fromPolicyCommand() {
        return new Function<PolicyCommand, PolicyCommandAssessor<T>>() {
            @Override
            public PolicyCommandAssessor<T> apply(PolicyCommand input) {
                return new PolicyCommandAssessor<>(input);
            }
        };
    }

    private final PolicyCommand policyCmd;

    public PolicyCommandAssessor(PolicyCommand policyCommand) {
        this.policyCmd = policyCommand;
    }

    @Override
    public AssessmentRecord<Compliance<T>> assess(Album album, ActivityLog albumActivity, Platform platform) {
        // The command takes the platform before the activity log, the reverse of this method's
        // parameter order.
        ComplianceExecution<?> execution = policyCmd.execute(album, platform, albumActivity);
        // Unchecked cast: a compliance whose parts are not T is not caught here but only where a
        // part is used as T.
        Compliance<T> compliance = (Compliance<T>) execution.getCompliance();

        return AssessmentRecords.concluded(compliance);
    }

}
