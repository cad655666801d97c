package com.talvolor.util;

import java.util.Objects;

import com.google.common.base.Predicate;

public class TuplePredicates {

	/**
	 * True for a tuple whose first value equals the given one.
	 */
	public static <A, B> Predicate<Tuple<A, B>> aEquals(final A value) {
		return new Predicate<Tuple<A, B>>() {
			@Override
			public boolean apply(Tuple<A, B> tuple) {
				return Objects.equals(tuple.a, value);
			}
		};
	}

	/**
	 * True for a tuple whose first value passes the given predicate.
	 */
	public static <A, B> Predicate<Tuple<A, B>> aPredicate(final Predicate<? super A> predicate) {
		return new Predicate<Tuple<A, B>>() {
			@Override
			public boolean apply(Tuple<A, B> tuple) {
				return predicate.apply(tuple.a);
			}
		};
	}

	/**
	 * True for a tuple whose second value passes the given predicate.
	 */
	public static <B> Predicate<Tuple<?, B>> bPredicate(final Predicate<? super B> predicate) {
		return new Predicate<Tuple<?, B>>() {
			@Override
			public boolean apply(Tuple<?, B> tuple) {
				return predicate.apply(tuple.b);
			}
		};
	}
}
