/*
 * Combines several Responses into one Response. execute runs the children in order through one
 * function and keeps success messages, failure messages and the latest update. After each child it
 * asks a WrappedExecutionStrategy whether to stop, and at the end it folds everything into a
 * single success or failure. The descriptive getters merge the children: descriptions and
 * descriptors are joined without duplicates, image URLs take the first non-null, probability takes
 * the minimum, canExecute needs every child and requiresConfirmation needs any one. Serialisation
 * goes through a proxy that carries an immutable copy of the responses.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.bliss.platform.activity.ActivityLog;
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

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AggregatedResponse implements Response, Serializable {

	/**
	 * May be a lazy Iterable; each getter iterates it again, so the children are re-read on every
	 * call.
	 */
	protected final Iterable<? extends Response>		responses;
	protected final String								title;
	/**
	 * Consulted after each child executes; equals and hashCode ignore it.
	 */
	private final WrappedExecutionStrategy	wrappedExecutionStrategy;

	/**
	 * Flattens the responses of every part into one list; see getResponses(Collection).
	 */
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
	 * Duplicate titles are dropped in first-seen order, so titles "A", "B", "A" give "A,B". A null
	 * title makes ImmutableSet.copyOf throw.
	 */
	private static String titleFromResponses(List<? extends Response> responses) {
		return Joiner.on(",").join(
				ImmutableSet.copyOf(Iterables.transform(responses, ResponseFunctions.TITLE)));
	}

	public AggregatedResponse(String title, Iterable<? extends Response> responses) {
		this(title, responses, WrappedExecutionStrategies.ALWAYS_CONTINUE);
	}

	/**
	 * Only responses is checked for null; title and strategy are stored as given.
	 */
	public AggregatedResponse(String title, Iterable<? extends Response> responses, WrappedExecutionStrategy wrappedExecutionStrategy) {
		if (null == responses)
			throw new IllegalArgumentException("Responses must not be null");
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
	 * For each part, asks for its response holders through NullResponseBroker and flattens each
	 * holder's responses. All parts are then concatenated in order into one immutable list, so a
	 * null response makes copyOf throw.
	 */
	private static List<? extends Response> getResponses(Collection<? extends ComplianceAssessmentPart> parts) {
		return ImmutableList.copyOf(Iterables.<Response> concat(
				Iterables.transform(parts, new Function<ComplianceAssessmentPart, List<? extends Response>>() {
					@Override
					public List<? extends Response> apply(ComplianceAssessmentPart input) {
						ImmutableList<? extends Response> copyOf = ImmutableList.copyOf(Iterables.concat(
								Iterables.transform(input.getResponses(NullResponseBroker.INSTANCE), ResponseHolderFunctions.RESPONSES)));
						return copyOf;
					}
				})));
	}

	/**
	 * Responses are copied into an immutable list so the proxy holds a concrete list. A strategy
	 * that can't be serialised is not written, and the copy then always continues.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregatedResponseSerialisationProxy(
				title,
				ImmutableList.copyOf(responses),
				wrappedExecutionStrategy instanceof Serializable ? wrappedExecutionStrategy : null);
	}

	protected static class AggregatedResponseSerialisationProxy implements Serializable {

		/**
		 * The value computed before the strategy was added, so proxies stored without it still read.
		 */
		private static final long serialVersionUID = -7076644580530072496L;

		protected final List<? extends Response>	response;
		protected final String			title;
		/**
		 * Null when no strategy was written; readResolve takes that to mean the default strategy.
		 */
		private final WrappedExecutionStrategy	wrappedExecutionStrategy;

		/**
		 * Keeps the two-argument form, which passes a null strategy.
		 */
		public AggregatedResponseSerialisationProxy(String title, List<? extends Response> responses) {
			this(title, responses, null);
		}

		AggregatedResponseSerialisationProxy(String title, List<? extends Response> responses, WrappedExecutionStrategy wrappedExecutionStrategy) {
			this.title = title;
			this.response = responses;
			this.wrappedExecutionStrategy = wrappedExecutionStrategy;
		}

		private Object readResolve() throws ObjectStreamException {
			// A null strategy goes through the title-and-responses constructor, which supplies
			// ALWAYS_CONTINUE.
			return wrappedExecutionStrategy == null ? new AggregatedResponse(title, response) : new AggregatedResponse(title, response, wrappedExecutionStrategy);
		}

	}

	@Override
	public Execution execute(final ActivityLog activityLog, final Platform platform) {
		// Binds the log and platform into one function applied to each child in turn.
		return execute(ResponseFunctions.execute(activityLog, platform));
	}

	protected Execution execute(Function<Response, Execution> execute) {
		boolean hasEffected = false;
		List<String> failureMsgs = Lists.newArrayList();
		List<String> successMsgs = Lists.newArrayList();
		AlbumMapper.AlbumUpdate lastUpdate = NullAlbumUpdate.INSTANCE;
		for (Response response : getResponses()) {
			Execution execution = execute.apply(response);
			// Overwritten by every child, so the update of the last child that ran wins, whatever
			// it returns.
			lastUpdate = execution.anyUpdate();
			// A positive cost counts as success whatever the state. A cost of zero or less is
			// recorded only in FAILURE; otherwise it leaves no message at all.
			if (execution.getCost() > 0) {
				hasEffected = true;
				successMsgs.add(execution.getMessage());
			} else if (execution.getState() == Execution.State.FAILURE) {
				failureMsgs.add(execution.getMessage());
			}
			// Checked after the messages are recorded, so the child that triggers RETURN still
			// counts toward the result.
			if (wrappedExecutionStrategy.decidePostExecution(execution) == WrappedExecutionStrategy.PostExecutionDecision.RETURN) {
				break;
			}
		}
		// Success needs at least one costing child and no failures, and it always reports a cost
		// of 1. For example, costs 2 and then 0 with the second child failing with "x" give a
		// failure "x", and the update from the first child is dropped.
		if (hasEffected && failureMsgs.isEmpty())
			return SuccessfulResponseExecution
					.costing(1)
					.message(Joiner.on(",").skipNulls().join(successMsgs))
					.update(lastUpdate);
		else if (!hasEffected && failureMsgs.isEmpty())
			return FailedResponseExecution.message("There was no cost reported for the fix but there were also no failure messages reported. Try rescanning the album.");
		else if (!failureMsgs.isEmpty())
			return FailedResponseExecution.message(Joiner.on(",").skipNulls().join(failureMsgs));
		else
			return FailedResponseExecution.message("The fix failed and there were also no failure messages reported. Try rescanning the album.");
	}

	public Iterable<? extends Response> getResponses() {
		return this.responses;
	}

	@Override
	public String getDescription() {
		// Null descriptions are filtered out, duplicates are removed keeping first-seen order, and
		// the rest are comma-joined.
		return Joiner.on(",").join(
				ImmutableSet.copyOf(Iterables.filter(Iterables.transform(getResponses(), ResponseFunctions.description(
						"")), Predicates.notNull())));
	}

	@Override
	public URL getImageLocation() {
		Iterable<URL> allDistinctUrls = Iterables.filter(
				childUrlSet(ResponseFunctions.IMAGE_LOCATION), Predicates.notNull());
		// Returns the first non-null URL in child order, or null when every child gives null or
		// there are no children.
		return (Iterables.isEmpty(allDistinctUrls) ? null : allDistinctUrls.iterator().next());
	}

	private Iterable<URL> childUrlSet(Function<Response, URL> extractor) {
		return Iterables.transform(getResponses(), extractor);
	}

	@Override
	public double getProbability() {
		// Child probabilities 0.75 and 0.5 give 0.5. With no children, Ordering.min throws
		// NoSuchElementException.
		return Ordering.natural().min(Iterables.transform(getResponses(), new Function<Response, Double>() {
			@Override
			public Double apply(Response input) {
				return input.getProbability();
			}
		}));
	}

	@Override
	public URL getThumbnailLocation() {
		Iterable<URL> allDistinctUrls = Iterables.filter(
				childUrlSet(ResponseFunctions.THUMBNAIL_LOCATION), Predicates.notNull());
		return (Iterables.isEmpty(allDistinctUrls) ? null : allDistinctUrls.iterator().next());
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " { " + getDescription() + " }";
	}

	@Override
	public String getDescriptor() {
		// Unlike getDescription, there is no null filter here, so a null descriptor reaches
		// ImmutableSet.copyOf, which throws.
		return Joiner.on(",").join(
				ImmutableSet.copyOf(Iterables.transform(getResponses(), ResponseFunctions.DESCRIPTOR)));
	}

	@Override
	public boolean canExecute() {
		// Iterables.all returns true for an empty set of children.
		return Iterables.all(getResponses(), ResponsePredicates.CAN_EXECUTE);
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so a subclass instance can equal this one. The strategy plays no part
		// in equality.
		if (!(obj instanceof AggregatedResponse))
			return false;
		AggregatedResponse compare = (AggregatedResponse) obj;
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

	@Override
	public boolean requiresConfirmation() {
		// Iterables.any returns false when there are no children.
		return Iterables.any(getResponses(), ResponsePredicates.REQUIRES_CONFIRMATION);
	}

}
