package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;

/**
 * Holder for shared artist constants; the private constructor means no instance is created here.
 */
public class CommonArtists implements Artist {
	/**
	 * The null artist is a marker that a track hasn't been associated with an artist
	 */
	public static final Artist NULL_ARTIST = new ArtistImpl(null);
	public static final Artist UNKNOWN_ARTIST = new ArtistImpl("Unknown");
	public static final Artist VARIOUS_ARTISTS = new ArtistImpl("Various");

	private CommonArtists() {
	}

	@Override
	public String getName() {
		return null;
	}

}
