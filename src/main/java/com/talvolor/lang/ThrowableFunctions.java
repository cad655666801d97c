/*
 * Holds a shared function mapping a throwable to its message, which may be null.
 */
package com.talvolor.lang;

import com.google.common.base.Function;

public class ThrowableFunctions {

	public static final Function<Throwable, String> MESSAGE = new Function<Throwable, String>() {
		@Override
		public String apply(Throwable t) {
			return t.getMessage();
		}
	};
}
