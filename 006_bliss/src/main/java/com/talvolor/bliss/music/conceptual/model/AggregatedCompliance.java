/*
 * Combines several child compliance results into one. The children are copied into a list, and
 * each child gets a listener that swaps in its replacement and re-fires notifications from this
 * aggregate. State, progress, title, thumbnail, parts, responses and errors are all derived from
 * the children on each call. Serialisation goes through a private proxy holding the children array
 * and timestamp. Its readResolve calls the constructor, so child listeners are registered again
 * after reading.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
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

/**
 * A single Compliance instance, represents a number of ComplianceImpls
 *
 */
public class AggregatedCompliance extends AbstractCompliance implements Serializable {

	/**
	 * Order matters. Title and thumbnail come from the earliest child that has one, and a replaced
	 * child moves to the end of the list.
	 */
	private final Collection<Compliance> children;

	public AggregatedCompliance(Collection<Compliance> childCompliance) {
		this(childCompliance, System.currentTimeMillis());
	}

	public AggregatedCompliance(Collection<Compliance> childCompliance, long created) {
		super(created);
		// Copies the argument, so later changes to the caller's collection do not reach this
		// aggregate. listenToChildren must run after the copy, because it iterates this field.
		children = Lists.newArrayList(childCompliance);
		listenToChildren();
	}

	/**
	 * Puts the proxy into the stream in place of this object. Only the children and the timestamp
	 * are kept, not the listeners.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return AggregatedComplianceSerialisationProxy.create()
			.children(children.toArray(new Compliance[children.size()]))
			.created(getTimestamp().getTime());
	}

	/**
	 * Each configuring method returns a new proxy rather than changing this one. create starts
	 * with null children and a timestamp of -1, and writeReplace sets both before the proxy is
	 * written.
	 */
	private static final class AggregatedComplianceSerialisationProxy extends AbstractComplianceSerializationProxy {

		private final Compliance[] children;

		public AggregatedComplianceSerialisationProxy(Compliance[] array, long created) {
			super(created);
			children = array;
		}

		public AggregatedComplianceSerialisationProxy created(long timestamp) {
			return new AggregatedComplianceSerialisationProxy(children, timestamp);
		}


		public AggregatedComplianceSerialisationProxy children(Compliance[] array) {
			return new AggregatedComplianceSerialisationProxy(array, created);
		}

		public static AggregatedComplianceSerialisationProxy create() {
			return new AggregatedComplianceSerialisationProxy(null, -1);
		}

		private Object readResolve() throws ObjectStreamException {
			// Goes through the public constructor, so the rebuilt aggregate listens to its
			// children again and keeps the serialised timestamp.
			return new AggregatedCompliance(Lists.newArrayList(children), created);
		}
	}

	private interface Getter<T> {

		public T get(Compliance next);
	}

	private void listenToChildren() {
		for (final Compliance child : children) {
			child.addListener(new ComplianceUpdateListener() {
				@Override
				public void newCompliance(final ComplianceExecution execution) {
					// Removes the old child and appends the execution's compliance. It then passes
					// this aggregate's own listeners an execution for the aggregate that carries
					// the child's cost.
					AggregatedCompliance.this.children.remove(child);
					AggregatedCompliance.this.children.add(execution.getCompliance());
					AggregatedCompliance.this.notifyComplianceUpdate(ComplianceExecutions.itllCostYa(AggregatedCompliance.this, execution.getCost()));
				}

				@Override
				public void requiredReenforcement() {
					AggregatedCompliance.this.notifyRequiresReenforcement();
				}

				@Override
				public void lockNotifications(Album album) {
					AggregatedCompliance.this.lockNotifications(album);
				}

				@Override
				public void unlockNotifications(Album album) {
					AggregatedCompliance.this.unlockNotifications(album);
				}
			});
		}
	}

	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
		// Lazily concatenates each child's responses, in child order, through
		// ComplianceFunctions.RESPONSES.
		return Iterables.concat(Iterables.transform(children, ComplianceFunctions.RESPONSES));
	}

	@Override
	public Collection<? extends ComplianceAssessmentPart> getParts() {
		Collection<ComplianceAssessmentPart> parts = Lists.newArrayList();
		for (final Compliance child : children) {
			parts.addAll(child.getParts());
		}
		return parts;
	}

	@Override
	public URI getThumbnail() {
		return getFirstNonNull(new Getter<URI>() {
			public URI get(Compliance next) {
				return next.getThumbnail();
			}
		});
	}

	/**
	 * Returns the first non-null value in child order, or null when there are no children or every
	 * child yields null.
	 */
	private <T> T getFirstNonNull(Getter<T> getter) {
		for (Compliance compliance : children) {
			T val = getter.get(compliance);

			if (val != null) {
				return val;
			}
		}
		return null;
	}

	@Override
	public String getTitle() {
		return getFirstNonNull(new Getter<String>() {
			public String get(Compliance next) {
				return next.getTitle();
			}
		});
	}

	@Override
	public String getDetail() {
		return null;
	}

	@Override
	public ComplianceProgress getProgress() {
		// Any pending child makes the whole aggregate PENDING. Otherwise the result is COMPLETED,
		// including when there are no children.
		for (Compliance child : children) {
			if (child.getProgress().equals(ComplianceProgress.PENDING)) {
				return ComplianceProgress.PENDING;
			}
		}
		return ComplianceProgress.COMPLETED;
	}

	@Override
	public ComplianceState getState() {
		// UNKNOWN outranks NONCOMPLIANT, which outranks COMPLIANT. For example, children
		// [COMPLIANT, NONCOMPLIANT, UNKNOWN] give UNKNOWN, [COMPLIANT, NONCOMPLIANT] give
		// NONCOMPLIANT, and an empty list gives COMPLIANT.
		for (Compliance child : children) {
			if (child.getState().equals(ComplianceState.UNKNOWN)) {
				return ComplianceState.UNKNOWN;
			}
		}

		for (Compliance child : children) {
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
		// Joins the children's strings with ", ", putting the separator only between entries.
		StringBuffer bufChildToStrings = new StringBuffer();
		for (Compliance child : children) {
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
		// Copies the flattened errors into an immutable list, so the result is a snapshot that
		// later child changes do not affect.
		return ImmutableList.copyOf(Iterables.concat(
			Iterables.transform(children, ComplianceFunctions.ERRORS)));
	}
}
