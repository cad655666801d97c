package com.talvolor.google.base;

import java.util.Comparator;

import com.google.common.base.Optional;

public class OptionalOrderings {

	/**
	 * Orders present values by their (comparable) contents, with absent after all of them.
	 */
	public static <T> Comparator<Optional<? extends T>> absentLastComparator() {
		return new Comparator<Optional<? extends T>>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Optional<? extends T> left, Optional<? extends T> right) {
				if (!left.isPresent()) {
					return right.isPresent() ? 1 : 0;
				}
				if (!right.isPresent()) {
					return -1;
				}
				return ((Comparable<Object>) left.get()).compareTo(right.get());
			}
		};
	}
}
