/*
 * Checks that loading artists from storage nodes gives a shared artist tag once: three tracks
 * tagged "Artist" give a single artist, equal to ArtistFunctions.FOR_STRING applied to that
 * string.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class AlbumLoadersTest {

	/**
	 * Each node has its own path under /library, and the artist is the only tag set.
	 */
	private static MutablePropertyStorageNode node(final int number, final String artist) {
		final MutablePropertyStorageNode sn = new MutablePropertyStorageNode("/library", "a/" + number + ".mp3");
		sn.setProperty(CommonTags.ARTIST, artist);
		return sn;
	}

	@Test
	public void tracksSharingAnArtistGiveThatArtistOnce() {
		final Iterable<? extends Artist> artists = AlbumLoaders.fromStorageNodes(ImmutableList.of(node(1, "Artist"), node(2, "Artist"), node(3, "Artist")))
				.loadArtists();

		// The list must hold exactly one element, compared by equality.
		assertEquals(ImmutableList.of(ArtistFunctions.FOR_STRING.apply("Artist")), ImmutableList.copyOf(artists));
	}
}
