package com.talvolor.lang;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;

public class Ints {

	/**
	 * The integer made of the string's digits once everything else is stripped ("CD 2" gives 2),
	 * or absent when it holds no digits or too many.
	 */
	public static Optional<Integer> stripStringToInt(String string) {
		if (string == null) {
			return Optional.absent();
		}
		return Optional.fromNullable(com.google.common.primitives.Ints.tryParse(CharMatcher.digit().retainFrom(string)));
	}
}
