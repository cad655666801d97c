/*
 * Holds a shared Guava function that maps an image description to its cover-art location, usable
 * with Guava transforms over ImageInfo values.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Function;

public interface ImageInfoFunctions {

	public static final Function<ImageInfo, CoverArtLocation> LOCATION = new Function<ImageInfo, CoverArtLocation>() {
		@Override
		public CoverArtLocation apply(final ImageInfo input) {
			return input.getLocation();
		}
	};

}
