package com.talvolor.collections;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

public class IterablePredicates {

	/**
	 * True for a value that the iterable contains.
	 */
	public static <T> Predicate<T> in(final Iterable<? extends T> iterable) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return Iterables.contains(iterable, input);
			}
		};
	}
}
