/*
 * Builds Guava predicates over Release. withId matches a release whose id equals any given id, so
 * an empty id list matches nothing.
 */
package com.talvolor.bliss.music.policy.tag.auto;

import com.talvolor.bliss.policy.tag.auto.Release;
import com.google.common.base.Predicate;

import org.apache.commons.lang.ArrayUtils;

public class ReleasePredicates {
	public static Predicate<Release> withId(final String... id) {
		return new Predicate<Release>() {
			@Override
			public boolean apply(Release input) {
				return ArrayUtils.contains(id, input.id());
			}
		};
	}
}
