/*
 * Result of running a sequence of child executions. Its compliance aggregates the children's
 * compliances, its cost is the sum of theirs, and its album update and exception come from the
 * last child that has one. Serialisation writes only the children and rebuilds everything else on
 * read.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public class AggregatedComplianceExecution extends DefaultComplianceExecution
		implements Serializable {

	/** The executions from which we aggregated. */
	private final List<ComplianceExecution<? extends Compliance>> children;

	/** The compliance. */
	private final AggregatedCompliance compliance;

	public AggregatedComplianceExecution(
			List<ComplianceExecution<? extends Compliance>> children) {
		super();
		// The list is kept as passed, not copied. The aggregated compliance is built once, here,
		// from each child's compliance at this moment.
		this.children = children;
		Collection<Compliance> childCompliance = Lists.newArrayList();
		for (ComplianceExecution<?> child : this.children) {
			childCompliance.add(child.getCompliance());
		}
		this.compliance = new AggregatedCompliance(childCompliance);

	}

	private Object writeReplace() throws ObjectStreamException {
		return new AggregatedComplianceExecutionSerialisationProxy(this);
	}

	private static final class AggregatedComplianceExecutionSerialisationProxy
			implements Serializable {

		private final List<ComplianceExecution<? extends Compliance>> children;

		public AggregatedComplianceExecutionSerialisationProxy(
				AggregatedComplianceExecution compliance) {
			// Only the children are written. On reading, the aggregated compliance is rebuilt
			// through the constructor, so its timestamp is the time of reading.
			this.children = ImmutableList.copyOf(compliance.children);
		}

		private Object readResolve() throws ObjectStreamException {
			return new AggregatedComplianceExecution(this.children);
		}

	}

	@Override
	public Compliance getCompliance() {
		return this.compliance;
	}

	@Override
	public int getCost() {
		// Sums the child costs, for example costs of 2, 3 and 5 give 10. The result is 0 when
		// there are no children.
		int cost = 0;
		for (ComplianceExecution<?> child : this.children) {
			cost += child.getCost();
		}
		return cost;
	}

	@Override
	public String toString() {
		return getCompliance().toString() + " at the cost of " + getCost();
	}
	
	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		try {
			// Searches from the last child backwards, so the newest populated album wins. For
			// children A with an album, B without one and C with one, C's update is returned.
			final ComplianceExecution<?> find = Iterables.find(Lists.reverse(this.children), new Predicate<ComplianceExecution>() {
				@Override
				public boolean apply(ComplianceExecution execution) {
					return execution.anyUpdate().getLatestAlbum().populated();
				}
			});
			return find.anyUpdate();
		} catch (NoSuchElementException e) {
			// Iterables.find throws when no child matches, which includes having no children. The
			// superclass's default update is then used.
			return super.anyUpdate();
		}
	}
	
	@Override
	public Option<Throwable> getException() {
		try {
			// Uses the same newest-first search to find the last child that recorded an exception.
			// If none did, the result is an empty Option.
			final ComplianceExecution<?> find = Iterables.find(Lists.reverse(this.children), new Predicate<ComplianceExecution>() {
				@Override
				public boolean apply(ComplianceExecution execution) {
					return execution.getException().populated();
				}
			});
			return find.getException();
		} catch (NoSuchElementException e) {
			return Option.none();
		}
	}

}
