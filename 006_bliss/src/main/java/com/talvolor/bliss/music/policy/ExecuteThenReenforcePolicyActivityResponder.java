/*
 * A policy responder that runs the chosen responses like its parent and afterwards asks the
 * compliance notifier for re-enforcement if a ResponseOutcomeDecision approves the resulting
 * executions. It supplies its own compliance subclass through getDoWorkCompliance. That subclass
 * carries the decision through Java serialisation by way of a proxy, which leaves out the activity
 * stream and puts a NullActivityStream in its place on read.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceNotifier;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

public class ExecuteThenReenforcePolicyActivityResponder extends JustExecutePolicyActivityResponder {

    private final ResponseOutcomeDecision decision;

    public ExecuteThenReenforcePolicyActivityResponder(Album album, PolicyActivityResponseType type, List<? extends Response> responses, ComplianceNotifier complianceNotifier) {
        // Without an explicit decision, the responder uses the one from
        // ResponseOutcomeDecision.Common.alwaysReenforce().
        this(album, type, responses, complianceNotifier, ResponseOutcomeDecision.Common.alwaysReenforce());
    }

    public ExecuteThenReenforcePolicyActivityResponder(Album album, PolicyActivityResponseType type, List<? extends Response> responses, ComplianceNotifier complianceNotifier, ResponseOutcomeDecision decision) {
        super(album, type, responses, complianceNotifier);
        this.decision = decision;
    }

    @Override
    protected DoWorkAsyncCompliance getDoWorkCompliance(ActivityStream activityStream, Response... response) {
        // Called from the inherited choose; the compliance starts in the UNKNOWN state and carries
        // this responder's decision.
        return new ExecuteResponseThenReenforceCompliance(ComplianceState.UNKNOWN, album, notifier, decision, activityStream, response);
    }

    private static class ExecuteResponseThenReenforceCompliance extends ExecuteResponseCompliance implements Serializable {
        private final ResponseOutcomeDecision shouldReenforceDecision;

        private ExecuteResponseThenReenforceCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, ResponseOutcomeDecision shouldReenforceDecision, ActivityStream activityStream, Response... responses) {
            super(state, album, notifier, activityStream, responses);
            this.shouldReenforceDecision = shouldReenforceDecision;
        }

        /**
         * Used on deserialisation, so the original creation time is kept rather than the current
         * clock.
         */
        private ExecuteResponseThenReenforceCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, long created, ResponseOutcomeDecision shouldReenforceDecision, ActivityStream activityStream, Iterable<ResponseHolder> responses) {
            super(state, album, notifier, activityStream, created, responses);
            this.shouldReenforceDecision = shouldReenforceDecision;
        }

        /**
         * Serialisation hook: the object actually written is a proxy holding state, album,
         * notifier, creation time, decision and responses, without the activity stream.
         */
        private Object writeReplace() throws ObjectStreamException {
            return new ExecuteResponseThenReenforceComplianceSerialisationProxy(getState(), getAlbum(), getNotifier(), getTimestamp().getTime(), shouldReenforceDecision, getResponses());
        }

        private static final class ExecuteResponseThenReenforceComplianceSerialisationProxy extends ExecuteResponseComplianceSerialisationProxy {
            private final ResponseOutcomeDecision shouldReenforceDecision;

            private ExecuteResponseThenReenforceComplianceSerialisationProxy(ComplianceState currentState, Album album, ComplianceNotifier notifier, long created, ResponseOutcomeDecision shouldReenforceDecision, Iterable<ResponseHolder> responseHolders) {
                super(currentState, album, notifier, created, responseHolders);
                this.shouldReenforceDecision = shouldReenforceDecision;
            }

            private Object readResolve() throws ObjectStreamException {
                // Rebuilds the compliance with its saved creation time and a fresh
                // NullActivityStream in place of the original stream.
                return new ExecuteResponseThenReenforceCompliance(currentState, album, notifier, created, shouldReenforceDecision, new NullActivityStream(), responseHolders);
            }
        }

        @Override
        protected void postWork(List<Execution> executions) {
            // Runs after doWork's finally block has unlocked notifications, on both success and
            // failure outcomes; the decision alone chooses, given every execution from this run.
            if (shouldReenforceDecision.shouldReenforce(executions)) {
                getNotifier().notifyRequiresReenforcement();
            }
        }
    }
}
