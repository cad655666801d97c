/*
 * Filters a source with a guard and falls back to the remaining elements, in a given order, when
 * none passes. The builder collects the source, guard and ordering. Each iterator returns passing
 * elements as soon as it finds them and holds back the rest. Only after the source runs out with
 * no pass does it sort the held-back elements and return them.
 */
package com.talvolor.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Ordering;

/**
 * Gives the source's elements that pass the guard as soon as they are found, in source order.
 * Only when none passes are the other elements given, once the source is used up, in the
 * remainder ordering.
 */
public class GuardedIterable<T> implements Iterable<T> {

	private final Iterable<T> source;
	private final Predicate<T> guard;
	private final Ordering<T> remainderOrdering;

	private GuardedIterable(Iterable<T> source, Predicate<T> guard, Ordering<T> remainderOrdering) {
		this.source = source;
		this.guard = guard;
		this.remainderOrdering = remainderOrdering;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<T> sourceIterator = source.iterator();
		return new AbstractIterator<T>() {
			// Elements that failed the guard are held here for the fallback; they are kept even
			// after a pass, so this list grows with the number of failures.
			private final List<T> remainder = new ArrayList<T>();
			// This is set by the first passing element, and once it is true the held-back elements
			// are never returned.
			private boolean anyGuarded = false;
			private Iterator<T> remainderIterator;

			@Override
			protected T computeNext() {
				while (sourceIterator.hasNext()) {
					T next = sourceIterator.next();
					if (guard.apply(next)) {
						anyGuarded = true;
						return next;
					}
					remainder.add(next);
				}
				// Example: the source 3, 1, 2 with an "is even" guard gives just 2. With an "is
				// negative" guard and natural ordering it gives 1, 2, 3, and only after the whole
				// source has been read.
				if (anyGuarded) {
					return endOfData();
				}
				// The held-back elements are sorted once, on the first call after the source is
				// used up; later calls keep reading from the same sorted copy.
				if (remainderIterator == null) {
					remainderIterator = remainderOrdering.sortedCopy(remainder).iterator();
				}
				return remainderIterator.hasNext() ? remainderIterator.next() : endOfData();
			}
		};
	}

	/**
	 * The guard and ordering stay null unless they are set, and build passes them on unchanged.
	 */
	public static class GuardedIterableBuilder<T> {

		private final Iterable<T> source;
		private Predicate<T> guard;
		private Ordering<T> remainderOrdering;

		private GuardedIterableBuilder(Iterable<T> source) {
			this.source = source;
		}

		public static <T> GuardedIterableBuilder<T> from(Iterable<T> source) {
			return new GuardedIterableBuilder<T>(source);
		}

		public GuardedIterableBuilder<T> guardedBy(Predicate<T> guard) {
			this.guard = guard;
			return this;
		}

		public GuardedIterableBuilder<T> orderRemainderBy(Ordering<T> remainderOrdering) {
			this.remainderOrdering = remainderOrdering;
			return this;
		}

		public Iterable<T> build() {
			return new GuardedIterable<T>(source, guard, remainderOrdering);
		}
	}
}
