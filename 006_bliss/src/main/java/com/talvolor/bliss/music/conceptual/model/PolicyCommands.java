/*
 * Turns a throwable raised while a policy command runs into an unknown-compliance result and
 * records the failure in the activity tree.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PolicyCommands {

    private static final Logger LOG = Logger.getLogger(PolicyCommands.class);
    
    /**
     * Logs the error and marks still-pending activities as completed-unknown. It then adds a child
     * activity completed as NONCOMPLIANT with the message and full stack trace, and commits before
     * returning. The returned result is unknown, not noncompliant.
     */
    public static ComplianceExecution<Compliance> handleThrowableDuringPolicyExecution(PolicyCommand cmd, Activity activity, Throwable t) {
        String msg = "Error while executing " + cmd.getClass().getSimpleName();
        LOG.error(msg, t);
        Activities.resetPendingActivitiesToCompletedUnknown(activity, true);
        Activity exceptionActivity = activity.newChildActivity();
        Activities.completed(exceptionActivity, t.getLocalizedMessage() + "\n" + ExceptionUtils.getFullStackTrace(t), ComplianceState.NONCOMPLIANT);
        activity.commit();
        return ComplianceExecutions.free(ComplianceFactory.unknown(msg, ImmutableComplianceError.valueOf(msg, t)));
    }

}
