/*
 * Guava predicates over TagStoreValue: one for entity-tag membership, which store uses to decide
 * which unseen values to report as removed, plus factories that match on tag equality or
 * case-insensitive value.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Predicate;

public class TagStoreValuePredicates {
	public static final Predicate<? super TagStoreValue> IS_ENTITY_TAG = new Predicate<TagStoreValue>() {
		@Override
		public boolean apply(final TagStoreValue input) {
			// Membership is decided by the ENTITY_TAGS set of DefaultTaggedCommandFactory.
			return DefaultTaggedCommandFactory.ENTITY_TAGS.contains(input.taggedAs());
		}
	};

	public static Predicate<TagStoreValue> tag(final Tag tag) {
		return new Predicate<TagStoreValue>() {
			@Override
			public boolean apply(final TagStoreValue input) {
				return input.taggedAs().equals(tag);
			}
		};
	}

	public static Predicate<TagStoreValue> valueIgnoreCase(final String expected) {
		return new Predicate<TagStoreValue>() {
			@Override
			public boolean apply(final TagStoreValue input) {
				// A null expected matches nothing, because equalsIgnoreCase returns false for
				// null.
				return input.value().equalsIgnoreCase(expected);
			}
		};
	}

}
