package com.talvolor.util;

import com.google.common.base.Predicate;

public class NumberPredicates {

	/**
	 * True for a number not below the minimum.
	 */
	public static <T extends Comparable<? super T>> Predicate<T> atLeast(final T minimum) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T number) {
				return number.compareTo(minimum) >= 0;
			}
		};
	}
}
