/*
 * A lookup that returns an empty immutable list for any album, probability or force flag; the
 * private constructor leaves INSTANCE as the way to obtain it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;
import com.google.common.collect.ImmutableList;

public class NullCoverArtAlbumLookup implements CoverArtAlbumLookup {
	public static final NullCoverArtAlbumLookup INSTANCE = new NullCoverArtAlbumLookup();

	private NullCoverArtAlbumLookup() {
	}

	@Override
	public Iterable<CoverArtResult> lookupResults(Album album, double probability, boolean force) {
		return ImmutableList.of();
	}
}
