/*
 * Builds predicates that pick response holders by descriptor.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Predicate;

public final class ResponseHolderPredicates {
	private ResponseHolderPredicates() {
	}

	public static Predicate<ResponseHolder> descriptor(final String descriptor) {
		return new Predicate<ResponseHolder>() {
			@Override
			public boolean apply(ResponseHolder holder) {
				// Calls equals on the given descriptor, so a null holder descriptor simply yields
				// false.
				return descriptor.equals(holder.getDescriptor());
			}
		};
	}
}
