/*
 * Helpers for policy commands: an ordering that sorts commands by an optional ordering annotation
 * value, and a failure handler that turns a throwable raised while running a command into an
 * "unknown" compliance result. The handler writes a warning to the activity log and flushes it
 * before building the result, so a caller can return that result in place of the failed execution.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.google.base.OptionalOrderings;
import com.google.common.base.Optional;
import com.google.common.collect.Ordering;

import org.apache.log4j.Logger;

public class PolicyCommands {
	private static final Logger LOG = Logger.getLogger(PolicyCommands.class);

	public static final Ordering<PolicyCommand> SORT_BY_ORDERING = new Ordering<PolicyCommand>() {
		@Override
		public int compare(PolicyCommand left, PolicyCommand right) {
			// Each command is reduced to its optional annotation value, and absentLastComparator
			// then decides the order, including where commands without the annotation fall.
			Optional<Integer> leftAnnotation = PolicyCommandFunctions.ORDERING_ANNOTATION.apply(left);
			Optional<Integer> rightAnnotation = PolicyCommandFunctions.ORDERING_ANNOTATION.apply(right);

			return OptionalOrderings.absentLastComparator().compare(leftAnnotation, rightAnnotation);
		}
	};

	public static ComplianceExecution<Compliance> handleThrowableDuringPolicyExecution(PolicyCommand cmd,
			ActivityLog activityLog, Throwable t) {
		// The message uses the runtime class's simple name and serves three roles: the warning
		// text, the result message and the error message.
		String msg = "Error while executing " + cmd.getClass().getSimpleName();
		activityLog.log(ActivityLog.Level.WARN, msg, t);
		activityLog.flush();
		// The throwable is wrapped inside the compliance error instead of being rethrown, so the
		// result carries both the message and the cause.
		return ComplianceExecutions.free(ComplianceFactory.unknown(msg, ImmutableComplianceError.valueOf(msg, t)));
	}

}
