/*
 * Wraps a Guava CharMatcher as a Function, so that stripping a sequence down to its matched
 * characters can be passed to transforms.
 */
package com.talvolor.google.base;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;

public class CharMatcherFunctions {

	/**
	 * Keeps only the characters that the matcher matches.
	 */
	public static Function<CharSequence, String> retainFrom(final CharMatcher matcher) {
		return new Function<CharSequence, String>() {
			@Override
			public String apply(CharSequence input) {
				return matcher.retainFrom(input);
			}
		};
	}
}
