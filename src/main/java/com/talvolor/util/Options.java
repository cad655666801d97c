package com.talvolor.util;

import java.util.Comparator;
import java.util.Iterator;

public class Options {

	public static <T> Option<T> forGuava(com.google.common.base.Optional<T> optional) {
		return optional.isPresent() ? Option.some(optional.get()) : Option.<T>none();
	}

	/**
	 * The first element, or none for an empty iterable.
	 */
	public static <T> Option<T> headOrNone(Iterable<T> iterable) {
		Iterator<T> iterator = iterable.iterator();
		return iterator.hasNext() ? Option.some(iterator.next()) : Option.<T>none();
	}

	/**
	 * Orders populated options by their (comparable) contents, with none after all of them.
	 */
	public static <T> Comparator<Option<? extends T>> noneLastComparator() {
		return new Comparator<Option<? extends T>>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Option<? extends T> left, Option<? extends T> right) {
				if (!left.populated()) {
					return right.populated() ? 1 : 0;
				}
				if (!right.populated()) {
					return -1;
				}
				return ((Comparable<Object>) left.get()).compareTo(right.get());
			}
		};
	}
}
