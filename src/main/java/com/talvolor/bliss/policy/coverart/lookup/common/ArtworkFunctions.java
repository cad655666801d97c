package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.lang.RuntimeIOException;
import com.google.common.base.Function;

import java.io.IOException;

/**
 * Utilities for functions of types in the {@link com.talvolor.bliss.platform.storage} package.
 *
 */
public class ArtworkFunctions {

	/**
	 * Converts a {@link CoverArtLocation} to a front cover {@link Artwork}.
	 *
	 */
	public static final Function<CoverArtLocation, Artwork> FRONT_COVER_FROM_COVER_ART_LOCATION = new Function<CoverArtLocation, Artwork>() {
		@Override
		public Artwork apply(CoverArtLocation loc) {
			try {
				return ImmutableFrontCoverArtwork.fromCoverArtLocation(loc);
			} catch (final IOException e) {
				// Function.apply cannot throw checked exceptions, so an IOException surfaces as an
				// unchecked RuntimeIOException whenever the function is applied.
				throw new RuntimeIOException(e);
			}
		}
	};

}
