package com.talvolor.google.base;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * Helpers for Guava's Optional; {@link com.talvolor.util.Optionals} holds those for java.util.Optional.
 */
public class Optionals {

	/**
	 * The values, or absent when there are none.
	 */
	public static <T> Optional<Iterable<T>> absentIfEmpty(Iterable<T> values) {
		return Iterables.isEmpty(values) ? Optional.<Iterable<T>>absent() : Optional.of(values);
	}

	/**
	 * The values when present and not empty, otherwise absent.
	 */
	public static <T> Optional<Iterable<T>> absentIfEmpty(Optional<? extends Iterable<T>> values) {
		return values.isPresent() ? absentIfEmpty(values.get()) : Optional.<Iterable<T>>absent();
	}

	/**
	 * The contained values, or none when absent.
	 */
	public static <T> Iterable<T> flatten(Optional<? extends Iterable<? extends T>> optional) {
		return optional.isPresent() ? Iterables.<T>unmodifiableIterable(optional.get()) : ImmutableList.<T>of();
	}

	/**
	 * Each value as a present Optional.
	 */
	public static <T> Iterable<Optional<T>> wrapAsPresent(Iterable<T> values) {
		return Iterables.transform(values, new Function<T, Optional<T>>() {
			@Override
			public Optional<T> apply(T value) {
				return Optional.of(value);
			}
		});
	}
}
