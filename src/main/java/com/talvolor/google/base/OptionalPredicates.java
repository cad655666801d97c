/*
 * Holds one shared stateless Predicate that tests whether a Guava Optional holds a value.
 */
package com.talvolor.google.base;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

public class OptionalPredicates {

	public static final Predicate<Optional<?>> IS_PRESENT = new Predicate<Optional<?>>() {
		@Override
		public boolean apply(Optional<?> optional) {
			return optional.isPresent();
		}
	};
}
