/*
 * Optional value type with an empty case and a populated case, iterable as zero or one element.
 * Its operations are abstract, and each subclass supplies its own behaviour for them. It can
 * convert to Guava and java.util Optionals.
 */
package com.talvolor.util;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

public abstract class Option<T> implements Iterable<T> {

	public static <T> Option<T> notNull(T o) {
		// A null argument gives an empty Option; any other value is wrapped.
		return o == null ? new None<T>() : new Some<T>(o);
	}

	public static <T> Option<T> some(T o) {
		// No null check is made here, unlike notNull.
		return new Some<T>(o);
	}

	public static <T> Option<T> none() {
		return new None<T>();
	}

	/**
	 * Own function type, used by map and flatMap instead of Guava's or java.util.function's.
	 */
	public interface Function<T, U> {
		U run(T t);
	}

	public abstract <U> Option<U> map(Function<T, U> function);

	public abstract <U> Option<U> flatMap(Function<T, Option<U>> function);

	public abstract Option<T> filter(Predicate<T> predicate);

	public abstract Option<T> orElse(T otherwise);

	public abstract Option<T> orElse(Option<T> otherwise);

	public abstract T getOrElse(T otherwise);

	public abstract T getOrElse(Supplier<T> otherwise);

	public abstract T get();

	public abstract boolean populated();

	/**
	 * Declared abstract so that each subclass must define its own equality and a matching
	 * hashCode.
	 */
	public abstract boolean equals(Object obj);

	public abstract int hashCode();

	public abstract void forEach(ParameterisedRunnable<T> runnable);

	public abstract Optional<T> toGuava();

	public abstract java.util.Optional<T> toJava();

	/**
	 * Own predicate type taken by filter, separate from Guava's Predicate.
	 */
	public static interface Predicate<T> {
		boolean apply(T input);
	}
}
