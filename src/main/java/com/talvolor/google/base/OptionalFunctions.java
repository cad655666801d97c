/*
 * Adapts Guava Optional operations into Functions for use with transforms; each call builds a new
 * stateless function.
 */
package com.talvolor.google.base;

import com.google.common.base.Function;
import com.google.common.base.Optional;

public class OptionalFunctions {

	/**
	 * The contained value; fails on an absent Optional.
	 */
	public static <T> Function<Optional<T>, T> get() {
		return new Function<Optional<T>, T>() {
			@Override
			public T apply(Optional<T> optional) {
				return optional.get();
			}
		};
	}

	/**
	 * Maps a present Guava Optional to a present java.util.Optional holding the same value, and an
	 * absent one to an empty one.
	 */
	public static <T> Function<Optional<T>, java.util.Optional<T>> toJavaUtil() {
		return new Function<Optional<T>, java.util.Optional<T>>() {
			@Override
			public java.util.Optional<T> apply(Optional<T> optional) {
				return optional.toJavaUtil();
			}
		};
	}
}
