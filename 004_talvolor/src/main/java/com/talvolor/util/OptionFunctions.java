package com.talvolor.util;

import com.google.common.base.Function;

public class OptionFunctions {

	/**
	 * The contained value of a populated option.
	 */
	public static <T> Function<Option<T>, T> get() {
		return new Function<Option<T>, T>() {
			@Override
			public T apply(Option<T> option) {
				return option.get();
			}
		};
	}
}
