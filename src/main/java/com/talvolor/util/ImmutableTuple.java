package com.talvolor.util;

/**
 * The tuple made by {@link Tuple#create(Object, Object)}; both values are fixed at construction.
 */
public class ImmutableTuple<A, B> extends Tuple<A, B> {

	private static final long serialVersionUID = 1L;

	public ImmutableTuple(A a, B b) {
		super(a, b);
	}
}
