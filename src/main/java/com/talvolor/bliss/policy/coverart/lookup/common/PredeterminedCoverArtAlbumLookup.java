/*
 * Returns the results given to the constructor for every album, probability and force value.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtAlbumLookup;

import java.util.Arrays;

/**
 * Return results which were set in the constructor, irrespective of the album.
 */
public class PredeterminedCoverArtAlbumLookup implements CoverArtAlbumLookup {

	private final CoverArtResult[] results;

	public PredeterminedCoverArtAlbumLookup(CoverArtResult... results) {
		// The varargs array is stored without a copy, so if a caller passes an array and later
		// changes it, later lookups show the change.
		this.results = results;
	}

	public Iterable<CoverArtResult> lookupResults(Album album, double probability, boolean force) {
		// A fixed-size list view over the stored array. With no constructor arguments it is empty.
		return Arrays.asList(results);
	}

}
