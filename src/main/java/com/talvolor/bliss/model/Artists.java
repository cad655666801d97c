package com.talvolor.bliss.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;

public final class Artists {
	private Artists() {
	}

	/**
	 * The names of the artists, in order, joined with ", ".
	 */
	public static String artistIterableName(Iterable<? extends Artist> artists) {
		return Joiner.on(", ").useForNull("").join(Iterables.transform(artists, ArtistFunctions.NAME));
	}
}
