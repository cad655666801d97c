/*
 * Empty case of Option. Mapping, flat-mapping and filtering stay empty, getters fall back to the
 * supplied value, and iteration yields nothing.
 */
package com.talvolor.util;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.builder.HashCodeBuilder;

class None<T> extends Option<T> implements Serializable {
	
	public None() {
		// nop
	}

	public <U> Option<U> map(Option.Function<T,U> function) {
		// The function is never called; a fresh empty Option is returned.
		return new None<>();
	}

	@Override
	public <U> Option<U> flatMap(Option.Function<T, Option<U>> function) {
		return new None<>();
	}

	public T getOrElse(T otherwise) {
		return otherwise;
	}

	public T get() {
		// Returns null instead of throwing, so callers must check populated() or use getOrElse.
		return null;
	}

	public boolean populated() {
		return false;
	}

	public boolean equals(Object obj) {
		// Every None equals every other None, whatever its type parameter.
		return obj instanceof None;
	}

	public int hashCode() {
		// No fields are appended, so all None instances share one constant hash, which fits
		// equals.
		return new HashCodeBuilder().toHashCode();
	}

	public String toString() {
		return "[]";
	}

	@Override
	public void forEach(ParameterisedRunnable<T> runnable) {		
	}

	@Override
	public T getOrElse(Supplier<T> otherwise) {
		// The supplier runs only here, on the empty case.
		return otherwise.get();
	}
	
	public Option<T> orElse(T otherwise) {
		// Wraps the value with some() without a null check, so the result counts as populated even
		// for null.
		return some(otherwise);
	}
	
	public Option<T> orElse(Option<T> otherwise) {
		return otherwise;
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.<T>emptyList().iterator();
	}

	@Override
	public Option<T> filter(Predicate<T> predicate) {
		// Returns this instance; the predicate is never called.
		return this;
	}

	@Override
	public Optional<T> toGuava() {
		return Optional.absent();
	}

	@Override
	public java.util.Optional<T> toJava() {
		return java.util.Optional.empty();
	}

}
