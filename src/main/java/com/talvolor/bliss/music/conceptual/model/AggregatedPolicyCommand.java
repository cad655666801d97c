/*
 * Drives a sequence of policy commands as one command, passing the album through them and
 * collecting one execution per child into an AggregatedComplianceExecution. An exception from a
 * child is turned into an execution through PolicyCommands, so later children still run. A thread
 * interrupt instead ends the run early with what has been collected so far.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Executes the child policy commands in order, handing each the latest album,
 * and aggregates their executions.
 */
public class AggregatedPolicyCommand implements PolicyCommand {

	/** The Logger. */
	static final Logger LOG = Logger.getLogger(AggregatedPolicyCommand.class);

	/** The children. */
	private final List<PolicyCommand> children;

	/**
	 * Instantiates a new aggregated policy.
	 * 
	 * @param cmds
	 *            the cmds
	 */
	public AggregatedPolicyCommand(List<PolicyCommand> cmds) {
		// The list is kept as given, and its order is the execution order.
		this.children = cmds;
	}

	@Override
	public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
		Album latestAlbum = album;
		List<ComplianceExecution<?extends Compliance>> executions = Lists.newArrayList();
		for (PolicyCommand child : this.children) {
			// Checked before each child, and isInterrupted leaves the flag set. If an interrupt
			// arrives while the second of four children runs, the result holds executions for the
			// first two plus an interrupted entry for the third, and the fourth never runs.
			if (Thread.currentThread().isInterrupted()) {
				LOG.warn("Thread " + Thread.currentThread() + " was interrupted. Returning unknown compliance.");
				executions.add(InterruptedComplianceExecution.aboutToExecute(child));

				AggregatedComplianceExecution aggregatedComplianceExecution = createComplianceExecutionAndFinaliseActivities(
						executions);
				return aggregatedComplianceExecution;

			}
			final ComplianceExecution<?> executeChildPolicy = executeChildPolicy(latestAlbum, child, activityLog, platform);
			
			// The next child sees the album this child reported, or the previous album if it
			// reported none.
			latestAlbum = executeChildPolicy.anyUpdate().getLatestAlbum().getOrElse(latestAlbum);
			executions.add(executeChildPolicy);
		}

		AggregatedComplianceExecution aggregatedComplianceExecution = createComplianceExecutionAndFinaliseActivities(
				executions);
		return aggregatedComplianceExecution;

	}

	private AggregatedComplianceExecution createComplianceExecutionAndFinaliseActivities(
			List<ComplianceExecution<? extends Compliance>> executions) {
		AggregatedComplianceExecution aggregatedComplianceExecution = new AggregatedComplianceExecution(
				executions);
		return aggregatedComplianceExecution;
	}


	private ComplianceExecution<? extends Compliance> executeChildPolicy(Album album, PolicyCommand child,
			ActivityLog activityLog, Platform platform) {
		// Catches every Throwable, errors included, so a failing child still yields an execution
		// and the loop moves on to the next child.
		try {
			return child.execute(album, platform,  activityLog);
		} catch (Throwable t) {
			return PolicyCommands.handleThrowableDuringPolicyExecution(child, activityLog, t);
		}
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(this.children).toString();
	}
}
