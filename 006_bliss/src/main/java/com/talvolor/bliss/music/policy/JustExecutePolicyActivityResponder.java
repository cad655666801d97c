/*
 * A policy responder whose choose locks the album's compliance notifications, publishes a free
 * compliance entry wrapping the chosen responses, and executes it on the platform. The
 * compliance's doWork runs each response against a root activity of the stream and collects
 * messages by outcome. It then reports failure or success to the MutableResponseExecution and
 * unlocks notifications in a finally block. Subclasses change behaviour by overriding
 * getDoWorkCompliance and postWork. The compliance is serialised through a proxy that omits the
 * activity stream.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceNotifier;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class JustExecutePolicyActivityResponder implements PolicyActivityResponder {

    private static final Logger LOG = Logger.getLogger(JustExecutePolicyActivityResponder.class);

    private final List<? extends Response> responses;
    private final PolicyActivityResponseType type;
    /**
     * Set once choose has run and never cleared, so the responder reports answered even if the
     * execution failed.
     */
    private boolean isAnswered;
    protected final ComplianceNotifier notifier;
    protected final Album album;

    public JustExecutePolicyActivityResponder(Album album, PolicyActivityResponseType type, List<? extends Response> responses, ComplianceNotifier notifier) {
        this.album = album;
        this.type = type;
        this.responses = responses;
        this.notifier = notifier;
    }

    @Override
    public List<? extends Response> getResponses() {
        return responses;
    }

    @Override
    public PolicyActivityResponseType getType() {
        return type;
    }

    /**
     * Work unit holding the responses to run; the album's toString is passed to the superclass as
     * its identifying text.
     */
    protected static class ExecuteResponseCompliance extends DoWorkAsyncCompliance implements Serializable {

        private final Iterable<ResponseHolder> responseHolders;
        private final ComplianceNotifier notifier;
        private final Album album;
        private final ActivityStream activityStream;

        protected ExecuteResponseCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, ActivityStream activityStream, Response... responses) {
            // Copying into an ImmutableList fixes the response array at construction; transform
            // returns a lazy view that maps each response to a ResponseHolder on every iteration.
            this(state, album, notifier, activityStream, Iterables.transform(ImmutableList.copyOf(responses), ResponseHolderFunctions.RESPONSE_HOLDER));
        }

        protected ExecuteResponseCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, ActivityStream activityStream, long created, Response... responses) {
            this(state, album, notifier, activityStream, created, Iterables.transform(ImmutableList.copyOf(responses), ResponseHolderFunctions.RESPONSE_HOLDER));
        }

        protected ExecuteResponseCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, ActivityStream activityStream, Iterable<ResponseHolder> responses) {
            // The creation time defaults to now, in milliseconds since the epoch.
            this(state, album, notifier, activityStream, System.currentTimeMillis(), responses);
        }

        protected ExecuteResponseCompliance(ComplianceState state, Album album, ComplianceNotifier notifier, ActivityStream activityStream, long created, Iterable<ResponseHolder> responses) {
            super(state, album.toString(), created);
            this.album = album;
            this.notifier = notifier;
            this.responseHolders = responses;
            this.activityStream = activityStream;
        }

        /**
         * The proxy keeps state, album, notifier, creation time and response holders, but not the
         * activity stream.
         */
        private Object writeReplace() throws ObjectStreamException {
            return new ExecuteResponseComplianceSerialisationProxy(getState(), album, notifier, getTimestamp().getTime(), responseHolders);
        }

        @Override
        public Iterable<ResponseHolder> getResponses() {
            return responseHolders;
        }

        protected ComplianceNotifier getNotifier() {
            return notifier;
        }

        protected Album getAlbum() {
            return album;
        }

        protected static class ExecuteResponseComplianceSerialisationProxy extends DoWorkAsyncComplianceSerializationProxy {
            protected final Iterable<ResponseHolder> responseHolders;
            protected final ComplianceNotifier notifier;
            protected final Album album;

            protected ExecuteResponseComplianceSerialisationProxy(ComplianceState currentState, Album album, ComplianceNotifier notifier, long created, Iterable<ResponseHolder> responseHolders) {
                super(currentState, album.toString(), created);
                this.notifier = notifier;
                this.responseHolders = responseHolders;
                this.album = album;
            }

            private Object readResolve() throws ObjectStreamException {
                // A deserialised compliance gets a NullActivityStream in place of the original
                // one.
                return new ExecuteResponseCompliance(currentState, album, notifier, new NullActivityStream(), created, responseHolders);
            }
        }

        @Override
        public void doWork(Platform platform, MutableResponseExecution mutableResponseExecution) {
            // hasFailed becomes true on the first FAILURE and stays so, and executions in any
            // other state go into neither message list. For example, the outcomes SUCCESS,
            // FAILURE, SUCCESS give one failure message, two success messages and an overall
            // failure.
            boolean hasFailed = false;
            List<String> successExecutionFailureMessages = Lists.newArrayList();
            List<String> successExecutionSuccessMessages = Lists.newArrayList();
            List<Execution> successExecutions = Lists.newArrayList();
            try {
                for (ResponseHolder responseHolder : responseHolders) {
                    for (Response response : responseHolder.getResponses()) {
                        // Every response in every holder is run, even after an earlier failure,
                        // and each Execution is kept for postWork.
                        Execution execution = response.execute(Activities.rootActivity(activityStream), platform);
                        successExecutions.add(execution);
                        if (execution.getState() == Execution.State.FAILURE) {
                            hasFailed = true;
                            successExecutionFailureMessages.add(execution.getMessage());
                        } else if (execution.getState() == Execution.State.SUCCESS) {
                            successExecutionSuccessMessages.add(execution.getMessage());
                        }
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Response execution success: " + !hasFailed
                            + ", msgs: " + successExecutionSuccessMessages
                            + ", failureMsgs: " + successExecutionFailureMessages);
                }

                // Only a run with no FAILURE reports success and publishes a further compliance
                // update, built by ComplianceExecutions.itllCostYa with 1.
                if (hasFailed) {
                    mutableResponseExecution.failed(successExecutionFailureMessages);
                } else {
                    mutableResponseExecution.succeeded(successExecutionSuccessMessages);
                    notifier.notifyComplianceUpdate(ComplianceExecutions.itllCostYa(this, 1));
                }
            } finally {
                // Notifications locked in choose are released here even if a response throws; such
                // an exception then skips postWork.
                notifier.unlockNotifications(album);
            }

            postWork(successExecutions);
        }

        /**
         * Hook called with every execution after the lock is released; it does nothing here.
         */
        protected void postWork(List<Execution> executions) {
        }
    }

    @Override
    public Execution choose(Platform platform, ActivityStream activityStream, Response... response) {
        // Marked answered before any work starts, so the flag stays true even if what follows
        // throws.
        isAnswered = true;
        // This lock is paired with the unlockNotifications call in
        // ExecuteResponseCompliance.doWork.
        notifier.lockNotifications(album);
        DoWorkAsyncCompliance doWorkAsyncCompliance = getDoWorkCompliance(activityStream, response);
        // The new compliance is announced as free before it is executed.
        notifier.notifyComplianceUpdate(ComplianceExecutions.free(doWorkAsyncCompliance));

        return doWorkAsyncCompliance.execute(platform);
    }

    /**
     * Factory hook that subclasses override to supply a different compliance; the default starts
     * in UNKNOWN.
     */
    protected DoWorkAsyncCompliance getDoWorkCompliance(ActivityStream activityStream, Response... response) {
        return new ExecuteResponseCompliance(ComplianceState.UNKNOWN, album, notifier, activityStream, response);
    }

    @Override
    public boolean isAnswered() {
        return isAnswered;
    }
}
