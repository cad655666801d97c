/*
 * Matches a property whose key equals PropertyKeys.COVER_ART, shared through INSTANCE by the
 * cache's select set and utility.
 */
package com.talvolor.bliss.music.info.cache;

import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.google.common.base.Predicate;

class IsCoverArtProperty implements Predicate<Property<?>> {
	public static Predicate<Property<?>> INSTANCE = new IsCoverArtProperty();
	@Override
	public boolean apply(Property<?> input) {
		return input.getPropertyKey().equals(PropertyKeys.COVER_ART);
	}
}
