/*
 * Folds several child compliances into one. Progress and state are derived from the children by
 * priority, title and thumbnail come from the first child that has one, and parts, responses and
 * errors are gathered from every child. Children are copied on construction. Serialisation goes
 * through a proxy that keeps the children and the original creation time.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("rawtypes")
public class AggregatedCompliance extends AbstractCompliance implements
		Serializable {
	/** All child compliances. */
	private final Collection<Compliance> children;

	public AggregatedCompliance(Collection<Compliance> childCompliance) {
		this(childCompliance, System.currentTimeMillis());
	}

	public AggregatedCompliance(Collection<Compliance> childCompliance,
			long created) {
		super(created);
		// The copy means later changes to the caller's collection leave this aggregate unchanged.
		// The source's iteration order decides which child wins in getTitle and getThumbnail.
		this.children = Lists.newArrayList(childCompliance);
	}

	private Object writeReplace() throws ObjectStreamException {
		// Writes a proxy holding the children as an array and the creation time in milliseconds.
		// The proxy is built up from the placeholder produced by create().
		return AggregatedComplianceSerialisationProxy.create().children(
				this.children.toArray(new Compliance[this.children.size()]))
				.created(this.getTimestamp().getTime());
	}

	private static final class AggregatedComplianceSerialisationProxy extends
			AbstractComplianceSerializationProxy {

		private final Compliance[] children;

		public AggregatedComplianceSerialisationProxy(Compliance[] children,
				long created) {
			super(created);
			this.children = children;
		}

		/**
		 * Returns a new proxy instead of altering this one, since both fields are final. The same
		 * holds for children(...).
		 */
		public AggregatedComplianceSerialisationProxy created(long created) {
			return new AggregatedComplianceSerialisationProxy(this.children,
					created);
		}

		public AggregatedComplianceSerialisationProxy children(
				Compliance[] children) {
			return new AggregatedComplianceSerialisationProxy(children,
					this.created);
		}

		public static AggregatedComplianceSerialisationProxy create() {
			// Placeholder values, null children and a time of -1, which the children(...) and
			// created(...) calls in writeReplace replace.
			return new AggregatedComplianceSerialisationProxy(null, -1);
		}

		private Object readResolve() throws ObjectStreamException {
			// Rebuilds the aggregate with the serialised timestamp instead of the time of reading.
			return new AggregatedCompliance(Lists.newArrayList(this.children),
					this.created);
		}

	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getResponses(com.talvolor.bliss.music.policy.ResponseBroker)
	 */
	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
		// Guava's transform and concat give a lazy view, so each child's responses are fetched, in
		// child order, only as the result is iterated.
		return Iterables.concat(Iterables.transform(children,
				ComplianceFunctions.responses(broker)));
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getParts()
	 */
	@Override
	public Collection<? extends ComplianceAssessmentPart> getParts() {
		// Gathers each child's parts into a new list, keeping child order and any duplicates.
		Collection<ComplianceAssessmentPart> parts = Lists.newArrayList();
		for (Compliance child : this.children) {
			parts.addAll(child.getParts());
		}
		return parts;
	}

	private static interface Getter<T> {
		public T get(Compliance c);
	}

	@Override
	public URI getThumbnail() {
		return getFirstNonNull(new Getter<URI>() {

			@Override
			public URI get(Compliance next) {
				return next.getThumbnail();
			}
		});

	}

	/**
	 * Returns the first non-null value in child order. With no children, or when every child
	 * yields null, the result is null.
	 */
	private <T> T getFirstNonNull(Getter<T> getter) {
		for (Iterator<Compliance> iterator = this.children.iterator(); iterator
				.hasNext();) {
			T val = getter.get(iterator.next());
			if (val != null) {
				return val;
			}
		}
		return null;
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getTitle()
	 */
	@Override
	public String getTitle() {
		return getFirstNonNull(new Getter<String>() {

			@Override
			public String get(Compliance next) {
				return next.getTitle();
			}
		});
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getDetail()
	 */
	@Override
	public String getDetail() {
		// in an aggregated compliance, there can / should be no details, as we
		// don't know which child-policy to report it for.
		return null;
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getProgress()
	 */
	@Override
	public ComplianceProgress getProgress() {
		// One pending child makes the whole aggregate pending. With no children the result is
		// COMPLETED.
		for (Compliance child : this.children) {
			if (child.getProgress().equals(ComplianceProgress.PENDING)) {
				return ComplianceProgress.PENDING;
			}
		}
		return ComplianceProgress.COMPLETED;
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getState()
	 */
	@Override
	public ComplianceState getState() {
		// UNKNOWN outranks NONCOMPLIANT. For children in the order NONCOMPLIANT, UNKNOWN, this
		// first pass returns UNKNOWN even though the noncompliant child comes first. With no
		// children the result is COMPLIANT.
		for (Compliance child : this.children) {
			if (child.getState().equals(ComplianceState.UNKNOWN)) {
				return ComplianceState.UNKNOWN;
			}
		}
		// Reached only when no child is UNKNOWN.
		for (Compliance child : this.children) {
			if (child.getState().equals(ComplianceState.NONCOMPLIANT)) {
				return ComplianceState.NONCOMPLIANT;
			}
		}
		return ComplianceState.COMPLIANT;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + childToStrings() + ")";
	}

	private String childToStrings() {
		StringBuffer bufChildToStrings = new StringBuffer();
		for (Compliance child : this.children) {
			// The separator is written only once the buffer holds something, giving "a, b, c" with
			// no leading comma.
			if (bufChildToStrings.length() > 0) {
				bufChildToStrings.append(", ");
			}
			bufChildToStrings.append(child.toString());
		}
		return bufChildToStrings.toString();
	}

	public Collection<Compliance> getChildren() {
		return children;

	}

	@Override
	public Collection<ComplianceError> getErrors() {
		// Unlike getResponses, the errors are copied at once into an immutable list, a snapshot
		// taken at the time of the call.
		return ImmutableList.copyOf(Iterables.concat(Iterables.transform(
				children, ComplianceFunctions.ERRORS)));
	}
}
