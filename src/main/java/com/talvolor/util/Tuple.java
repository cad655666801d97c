/*
 * A serializable pair with public final fields: create gives the ImmutableTuple subclass, newTuple
 * gives a plain Tuple, and getB gives a Guava function that picks the second value.
 */
package com.talvolor.util;

import java.io.Serializable;
import java.util.Objects;

import com.google.common.base.Function;

/**
 * A pair of values, compared by both of them.
 */
public class Tuple<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final A a;
	public final B b;

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public static <A, B> ImmutableTuple<A, B> create(A a, B b) {
		return new ImmutableTuple<A, B>(a, b);
	}

	public static <A, B> Tuple<A, B> newTuple(A a, B b) {
		return new Tuple<A, B>(a, b);
	}

	public A a() {
		return a;
	}

	public B b() {
		return b;
	}

	public static <B> Function<Tuple<?, B>, B> getB() {
		return new Function<Tuple<?, B>, B>() {
			@Override
			public B apply(Tuple<?, B> tuple) {
				return tuple.b;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The check is against Tuple rather than the exact class, so an ImmutableTuple equals a
		// plain Tuple that holds equal values.
		if (!(obj instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?> other = (Tuple<?, ?>) obj;
		return Objects.equals(a, other.a) && Objects.equals(b, other.b);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, which matches the null-tolerant Objects.equals above.
		return Objects.hash(a, b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
