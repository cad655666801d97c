package com.talvolor.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a lazy source once: elements are taken from it only as far as some iteration reaches,
 * and kept, so later iterations replay them instead of computing them again.
 */
public class CachingLazyIterable<T> implements Iterable<T> {

	private final Iterator<? extends T> source;
	private final List<T> cache = new ArrayList<T>();

	private CachingLazyIterable(Iterator<? extends T> source) {
		this.source = source;
	}

	public static <T> Iterable<T> createFromIterable(Iterable<? extends T> source) {
		return new CachingLazyIterable<T>(source.iterator());
	}

	/**
	 * True when the element at the index is cached, taking it from the source when needed.
	 */
	private synchronized boolean fetchUpTo(int index) {
		while (cache.size() <= index) {
			if (!source.hasNext()) {
				return false;
			}
			cache.add(source.next());
		}
		return true;
	}

	private synchronized T cached(int index) {
		return cache.get(index);
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				return fetchUpTo(next);
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return cached(next++);
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (T element : this) {
			result.append(result.length() > 1 ? ", " : "").append(element);
		}
		return result.append(']').toString();
	}
}
