/*
 * Combines several child responses into one response that executes them in order and reports a
 * single outcome. Children are given directly or flattened from compliance assessment parts. After
 * each child, a wrapped execution strategy decides whether to keep going. The result succeeds only
 * when some child had a positive cost and none failed, and it carries the album update of the last
 * child run. Descriptive getters merge the children's values, and serialisation goes through a
 * proxy that rebuilds the instance on read.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class AggregatedResponse implements Response, Serializable {

    /**
     * Stored as passed in, so getters and execute iterate it afresh each time, and a lazy iterable
     * yields whatever it produces at that moment.
     */
    protected final Iterable<? extends Response> responses;
    protected final String title;

    /**
     * Not part of equals or hashCode. Constructors that take no strategy set ALWAYS_CONTINUE.
     */
    private final WrappedExecutionStrategy wrappedExecutionStrategy;

    public AggregatedResponse(String title, Collection<? extends ComplianceAssessmentPart> parts) {
        this(title, getResponses(parts));
    }

    public AggregatedResponse(List<? extends Response> responses) {
        this(titleFromResponses(responses), responses);
    }

    public AggregatedResponse(List<? extends Response> responses, WrappedExecutionStrategy execStrategy) {
        this(titleFromResponses(responses), responses, execStrategy);
    }

    /**
     * Distinct child titles in first-seen order joined by commas, e.g. titles A, B, A give "A,B".
     */
    private static String titleFromResponses(List<? extends Response> responses) {
        return Joiner.on(",").join(ImmutableSet.copyOf(Iterables.transform(responses, ResponseFunctions.TITLE)));
    }

    public AggregatedResponse(String title, Iterable<? extends Response> responses) {
        this(title, responses, WrappedExecutionStrategies.ALWAYS_CONTINUE);
    }

    public AggregatedResponse(String title, Iterable<? extends Response> responses,
                              WrappedExecutionStrategy wrappedExecutionStrategy) {
        // Only responses is checked here. The strategy must be non-null for execute to run, since
        // it is consulted after every child.
        if (responses == null) throw new IllegalArgumentException("Responses must not be null");
        this.responses = responses;
        this.title = title;

        this.wrappedExecutionStrategy = wrappedExecutionStrategy;
    }

    public static AggregatedResponse fromParts(String title, Collection<? extends ComplianceAssessmentPart> parts) {
        return new AggregatedResponse(title, parts);
    }

    public static AggregatedResponse fromResponses(String title, Iterable<? extends Response> responses) {
        return new AggregatedResponse(title, responses);
    }

    /**
     * Asks each part for its response holders with the null broker and flattens every holder's
     * responses into one list. The list is copied eagerly, so it is fixed at construction.
     */
    private static List<? extends Response> getResponses(Collection<? extends ComplianceAssessmentPart> parts) {
        return ImmutableList.copyOf(
                Iterables.concat(Iterables.transform(parts, new Function<ComplianceAssessmentPart, List<? extends Response>>() {
                    public List<? extends Response> apply(ComplianceAssessmentPart input) {
                        final ImmutableList<? extends Response> copyOf = ImmutableList.copyOf(Iterables.concat(Iterables.transform(input.getResponses(NullResponseBroker.INSTANCE), ResponseHolderFunctions.RESPONSES)));
                        return copyOf;
                    }
                }))
        );
    }

    /**
     * Writes a proxy with the title and a list copy of responses. The strategy is written only if
     * it can be serialised.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new AggregatedResponseSerialisationProxy(title, ImmutableList.copyOf(responses),
                wrappedExecutionStrategy instanceof Serializable ? wrappedExecutionStrategy : null);
    }

    /**
     * Holds just the fields needed to rebuild an AggregatedResponse; writeReplace gives it a list
     * copy of the responses rather than the live iterable.
     */
    protected static class AggregatedResponseSerialisationProxy implements Serializable {

        protected final List<? extends Response> response;
        protected final String title;
        private final WrappedExecutionStrategy wrappedExecutionStrategy;

        public AggregatedResponseSerialisationProxy(String title, List<? extends Response> responses) {
            this(title, responses, null);
        }

        AggregatedResponseSerialisationProxy(String title, List<? extends Response> responses,
                                             WrappedExecutionStrategy wrappedExecutionStrategy) {
            this.title = title;
            this.response = responses;
            this.wrappedExecutionStrategy = wrappedExecutionStrategy;
        }

        private Object readResolve() throws ObjectStreamException {
            // Without a written strategy this rebuilds through the two-argument constructor, so
            // the deserialised instance uses ALWAYS_CONTINUE.
            return wrappedExecutionStrategy == null ? new AggregatedResponse(title, response)
                    : new AggregatedResponse(title, response, wrappedExecutionStrategy);
        }
    }

    public Execution execute(Activity activity, Platform platform) {
        return execute(ResponseFunctions.execute(activity, platform));
    }

    /**
     * Runs the children in order through the given function. Messages from children with positive
     * cost count as successes, and messages from cost-zero failures count as failures. A cost-zero
     * child that did not fail adds nothing.
     */
    protected Execution execute(Function<Response, Execution> execute) {
        boolean hasEffected = false;

        List<String> failureMsgs = Lists.newArrayList();
        List<String> successMsgs = Lists.newArrayList();
        AlbumMapper.AlbumUpdate lastUpdate = NullAlbumUpdate.INSTANCE;
        for (Response response : getResponses()) {
            final Execution execution = execute.apply(response);
            // Overwritten for every child, so the returned update is the last executed child's,
            // even if that child failed or cost nothing.
            lastUpdate = execution.anyUpdate();
            if (execution.getCost() > 0) {
                hasEffected = true;
                successMsgs.add(execution.getMessage());
            } else if (execution.getState() == Execution.State.FAILURE) {
                failureMsgs.add(execution.getMessage());
            }

            // Checked after the messages are recorded, so the child that triggers RETURN still
            // counts toward the outcome.
            if (wrappedExecutionStrategy.decidePostExecution(execution)
                    == WrappedExecutionStrategy.PostExecutionDecision.RETURN) {
                break;
            }
        }

        // Cost is 1 however many children had effect. Example: costs 2 and 0 with the second
        // failing give a failure carrying only the second message. Costs 0 and 0 without failures
        // give a failure with an empty message.
        return (hasEffected && failureMsgs.isEmpty()) ?
            SuccessfulResponseExecution.costing(1)
                .message(Joiner.on(",").skipNulls().join(successMsgs))
                .update(lastUpdate) :
            FailedResponseExecution.message(Joiner.on(",").skipNulls().join(failureMsgs));

    }

    public Iterable<? extends Response> getResponses() {
        return this.responses;
    }

    /**
     * Nulls are dropped and duplicates collapsed in first-seen order before joining with commas.
     */
    public String getDescription() {
        return Joiner.on(",").join(
                ImmutableSet.copyOf(
                        Iterables.filter(
                            Iterables.transform(
                                getResponses(),
                                ResponseFunctions.<String>description("")), Predicates.<String>notNull())));
    }

    public URL getImageLocation() {
        // No deduplication happens here. The result is the first non-null image URL in child
        // order, or null when there is none.
        final Iterable<URL> allDistinctUrls = Iterables.filter(childUrlSet(ResponseFunctions.IMAGE_LOCATION), Predicates.<URL>notNull());

        return Iterables.isEmpty(allDistinctUrls) ? null : allDistinctUrls.iterator().next();
    }

    private Iterable<URL> childUrlSet(Function<Response, URL> extractor) {
        return Iterables.transform(getResponses(), extractor);
    }

    /**
     * The smallest child probability; Ordering.min throws NoSuchElementException when there are no
     * children.
     */
    public double getProbability() {
        return Ordering.natural().min(Iterables.transform(getResponses(), new Function<Response, Double>() {
            public Double apply(Response input) {
                return input.getProbability();
            }
        }));
    }

    /**
     * Same rule as getImageLocation: the first non-null thumbnail URL in child order, or null.
     */
    public URL getThumbnailLocation() {
        final Iterable<URL> allDistinctUrls = Iterables.filter(childUrlSet(ResponseFunctions.THUMBNAIL_LOCATION), Predicates.<URL>notNull());

        return Iterables.isEmpty(allDistinctUrls) ? null : allDistinctUrls.iterator().next();
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append(" { ").append(getDescription()).append(" }").toString();
    }

    /**
     * Distinct child descriptors joined by commas in first-seen order.
     */
    public String getDescriptor() {
        return Joiner.on(",").join(ImmutableSet.copyOf(Iterables.transform(getResponses(), ResponseFunctions.DESCRIPTOR)));
    }

    @Override
    public boolean canExecute() {
        // True when there are no children, since Iterables.all holds vacuously.
        return Iterables.all(getResponses(), ResponsePredicates.CAN_EXECUTE);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AggregatedResponse)) {
            return false;
        }

        final AggregatedResponse compare = (AggregatedResponse) obj;

        // Responses compare through the iterables' own equals, so the result depends on their
        // type; two Lists compare element by element.
        return new EqualsBuilder()
                .append(title, compare.title)
                .append(responses, compare.responses)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
             .append(title)
             .append(responses)
             .toHashCode();
    }
}
