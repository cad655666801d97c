/*
 * Adapts Guava's Enums.getIfPresent into a reusable Function that maps a constant's exact name to
 * an Optional of that enum constant.
 */
package com.talvolor.lang;

import com.google.common.base.Enums;
import com.google.common.base.Function;
import com.google.common.base.Optional;

public class EnumFunctions {

	public static final <T extends Enum<T>> Function<String, Optional<T>> getIfPresent(
			final Class<T> clazz) {
		return new Function<String, Optional<T>>() {
			@Override
			public Optional<T> apply(String input) {
				return Enums.getIfPresent(clazz, input);
			}
		};
	}
}
