package com.talvolor.util;

import com.google.common.base.Predicate;

public class OptionPredicates {

	/**
	 * True for a populated option.
	 */
	public static final Predicate<Option<?>> EXTANT = new Predicate<Option<?>>() {
		@Override
		public boolean apply(Option<?> option) {
			return option.populated();
		}
	};
}
