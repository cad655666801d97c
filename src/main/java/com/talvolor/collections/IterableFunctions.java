package com.talvolor.collections;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

public class IterableFunctions {

	/**
	 * The first element of an iterable, which must not be empty.
	 */
	public static <T> Function<Iterable<T>, T> head() {
		return new Function<Iterable<T>, T>() {
			@Override
			public T apply(Iterable<T> iterable) {
				return iterable.iterator().next();
			}
		};
	}

	/**
	 * Follows an iterable with the given elements, when they are present.
	 */
	public static <T> Function<Iterable<? extends T>, Iterable<? extends T>> append(
			final Optional<? extends Iterable<? extends T>> toAppend) {
		return new Function<Iterable<? extends T>, Iterable<? extends T>>() {
			@Override
			public Iterable<? extends T> apply(Iterable<? extends T> iterable) {
				return toAppend.isPresent() ? Iterables.<T>concat(iterable, toAppend.get()) : iterable;
			}
		};
	}
}
