/*
 * Yields each element of the source the first time it appears and skips later equal ones, using
 * equals and hashCode. Each iterator has its own seen set, so iterations are independent, and the
 * set grows with the number of distinct elements.
 */
package com.talvolor.collections;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.google.common.collect.AbstractIterator;

/**
 * A view of an iterable that gives each element once, where it first appears.
 */
public class DistinctIterable<T> implements Iterable<T> {

	private final Iterable<T> source;

	public DistinctIterable(Iterable<T> source) {
		this.source = source;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<T> sourceIterator = source.iterator();
		final Set<T> seen = new HashSet<T>();
		return new AbstractIterator<T>() {
			@Override
			protected T computeNext() {
				while (sourceIterator.hasNext()) {
					T next = sourceIterator.next();
					// add returns false for an element already seen, so the source a, b, a, c
					// gives a, b, c.
					if (seen.add(next)) {
						return next;
					}
				}
				return endOfData();
			}
		};
	}
}
