/*
 * Guava functions that pick a tuple's first or second value; each call builds a new function
 * object.
 */
package com.talvolor.util;

import com.google.common.base.Function;

public class TupleFunctions {

	public static <A, B> Function<Tuple<A, B>, A> A() {
		return new Function<Tuple<A, B>, A>() {
			@Override
			public A apply(Tuple<A, B> tuple) {
				return tuple.a;
			}
		};
	}

	public static <A, B> Function<Tuple<A, B>, B> B() {
		return new Function<Tuple<A, B>, B>() {
			@Override
			public B apply(Tuple<A, B> tuple) {
				return tuple.b;
			}
		};
	}
}
