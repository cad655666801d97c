/*
 * Guava functions that convert between Artist and its name: NAME reads an artist's name, and
 * FOR_STRING wraps a name in a new ArtistImpl.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.google.common.base.Function;

// Guava functions.
public class ArtistFunctions {

	public static final Function<Artist, String> NAME =
		new Function<Artist, String>() {
			public String apply(Artist artist) {
				return artist.getName();
			}
		};

	public static final Function<String, Artist> FOR_STRING =
		new Function<String, Artist>() {
			public Artist apply(String artistName) {
				return new ArtistImpl(artistName);
			}
		};


}
