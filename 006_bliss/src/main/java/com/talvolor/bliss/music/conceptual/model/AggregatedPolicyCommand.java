/*
 * Runs a list of policy commands in order against one album, each under its own child activity.
 * The album each child reports as updated is passed on to the next child. The child results are
 * gathered into an AggregatedComplianceExecution, whose state becomes the parent activity's end
 * state before the activity is committed. A thread interrupt stops the run before the next child.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Executes commands grouped together in children field as one command
 *
 */
public class AggregatedPolicyCommand implements PolicyCommand {

    static final Logger LOG = Logger.getLogger(AggregatedPolicyCommand.class);

    private final List<PolicyCommand> children;

    public AggregatedPolicyCommand(List<PolicyCommand> cmds) {
        // Keeps the caller's list as given, so changes to it later alter what execute runs.
        children = cmds;
    }

    public ComplianceExecution execute(Album album, Activity activity) {

        Album latestAlbum = album;

        List<ComplianceExecution> executions = Lists.newArrayList();
        for (PolicyCommand child : children) {

            // Checked before each child. On interrupt, the pending child is recorded as an
            // interrupted execution and the aggregate is built from the results so far. The end
            // state is then overwritten with UNKNOWN before commit.
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("Thread " + Thread.currentThread() + " was interrupted. Returning unknown compliance.");
                executions.add(InterruptedComplianceExecution.aboutToExecute(child));

                ComplianceExecution complianceExecution = createComplianceExecutionAndFinaliseActivities(activity, executions);
                activity.setEndState(ComplianceState.UNKNOWN);
                activity.commit();
                return complianceExecution;
            }

            // Each child gets its own activity under the parent, so its outcome is recorded
            // separately.
            Activity newChildActivity = activity.newChildActivity();
            ComplianceExecution executeChildPolicy = executeChildPolicy(latestAlbum, child, newChildActivity);

            // Takes the child's updated album when it reports one and keeps the previous album
            // otherwise. For example, if child one updates the album and child two does not, child
            // three still sees child one's album.
            latestAlbum = executeChildPolicy.anyUpdate().getLatestAlbum().getOrElse(latestAlbum);
            executions.add(executeChildPolicy);
        }
        ComplianceExecution complianceExecution = createComplianceExecutionAndFinaliseActivities(activity, executions);
        activity.commit();
        return complianceExecution;
    }

    private AggregatedComplianceExecution createComplianceExecutionAndFinaliseActivities(Activity activity, List<ComplianceExecution> executions) {
        AggregatedComplianceExecution aggregatedComplianceExecution = new AggregatedComplianceExecution(executions);

        // Sets the end state and COMPLETED progress but does not commit. Each caller commits after
        // any further change to the end state.
        activity.setEndState(aggregatedComplianceExecution.getCompliance().getState());
        activity.setProgress(ComplianceProgress.COMPLETED);
        return aggregatedComplianceExecution;
    }

    private ComplianceExecution executeChildPolicy(Album album, PolicyCommand child, Activity newChildActivity) {
        ComplianceExecution executeChildPolicy = null;
        try {
            executeChildPolicy = child.execute(album, newChildActivity);
        } catch (Throwable t) {
            // Any Throwable, including an Error, is turned into an execution by PolicyCommands, so
            // one failing child does not stop the children after it.
            executeChildPolicy = PolicyCommands.handleThrowableDuringPolicyExecution(child, newChildActivity, t);
        }
        return executeChildPolicy;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append(children).toString();
    }
}
