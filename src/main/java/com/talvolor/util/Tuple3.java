package com.talvolor.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values, compared by all of them. The hash code is worked out once, with a run-independent
 * hash of the middle (enum) value, so that it stays the same when the tuple is persisted and read
 * back in another run.
 */
public class Tuple3<A, B extends Enum<B>, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final A a;
	public final B b;
	public final C c;
	private final int hashCode;

	public Tuple3(A a, B b, EnumUtils.StateStableHashCodeBuilder<B> bHashCodeBuilder, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.hashCode = Objects.hash(a, bHashCodeBuilder.hashCode(b), c);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Tuple3)) {
			return false;
		}
		Tuple3<?, ?, ?> other = (Tuple3<?, ?, ?>) obj;
		return Objects.equals(a, other.a) && Objects.equals(b, other.b) && Objects.equals(c, other.c);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ")";
	}
}
