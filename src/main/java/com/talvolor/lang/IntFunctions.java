/*
 * Holds shared stateless functions for parsing, printing and adding boxed ints.
 */
package com.talvolor.lang;

import com.talvolor.collections.Function2;
import com.google.common.base.Function;

public class IntFunctions {

	public static final Function<String, Integer> PARSE_INT = new Function<String, Integer>() {
		@Override
		public Integer apply(String input) {
			// Throws NumberFormatException for text that is not a decimal int, such as "12a".
			return Integer.parseInt(input);
		}
	};

	public static final Function<Integer, String> TO_STRING = new Function<Integer, String>() {
		@Override
		public String apply(Integer input) {
			return input.toString();
		}
	};

	public static final Function2<Integer, Integer> SUM = new Function2<Integer, Integer>() {
		@Override
		public Integer apply(Integer accumulated, Integer item) {
			// Plain int addition, so a sum past Integer.MAX_VALUE wraps round to a negative
			// number.
			return accumulated + item;
		}
	};
}
