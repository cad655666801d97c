/*
 * Represents the populated case of Option, holding exactly one value. map, flatMap, filter,
 * forEach and the conversions all act on that value, while the fallback forms return the held
 * value or this.
 */
package com.talvolor.util;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.Iterator;

public class Some<T> extends Option<T> implements Serializable {

	private final T contained;
	
	public Some(T o) {
		contained = o;
	}

	@Override
	public <U> Option<U> map(Function<T, U> function) {
		// map always wraps the result in a new Some, even when the function returns null.
		return new Some<U>(function.run(contained));
	}

	@Override
	public <U> Option<U> flatMap(Function<T, Option<U>> function) {
		// The function's Option is returned as is, so the result may be empty.
		return function.run(contained);
	}

	@Override
	public T getOrElse(T otherwise) {
		return contained;
	}

	@Override
	public T get() {
		return contained;
	}

	@Override
	public boolean populated() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Some<?>)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Some<T> compare = (Some<T>) obj;
		// Equality and hashCode both go to the contained value, so they need it to be non-null.
		return compare.contained.equals(contained);
	}

	@Override
	public int hashCode() {
		return contained.hashCode();
	}

	@Override
	public String toString() {
		return "[" + contained + "]";
	}

	@Override
	public void forEach(ParameterisedRunnable<T> runnable) {
		runnable.run(contained);
	}

	@Override
	public T getOrElse(Supplier<T> otherwise) {
		return contained;
	}

	@Override
	public Option<T> orElse(T otherwise) {
		return this;
	}

	@Override
	public Option<T> orElse(Option<T> otherwise) {
		// populated() is always true here, so otherwise is never returned.
		return this.populated() ? this : otherwise;
	}
	
	@Override
	public Iterator<T> iterator() {
		return Iterators.<T>singletonIterator(contained);
	}

	@Override
	public Option<T> filter(Predicate<T> predicate) {
		// A failed predicate gives the empty Option from Option.none.
		return predicate.apply(contained) ? this : Option.<T>none();
	}

	@Override
	public Optional<T> toGuava() {
		// Optional.of rejects null, so a Some that holds null throws NullPointerException here and
		// in toJava.
		return Optional.of(contained);
	}

	@Override
	public java.util.Optional<T> toJava() {
		return java.util.Optional.of(contained);
	}
}
