/*
 * Checks that a lazy-load album built from tracks given in the order 3, 1, 2 returns them sorted
 * by track number: 1, 2, 3.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class LazyLoadAlbumTest {

	/**
	 * Name, number and node path all come from the number, so each track is distinct.
	 */
	private static Track track(final int number) {
		return new ImmutableTrack().setName("t" + number).setTrackNumber(number)
				.setStorageNode(new MutablePropertyStorageNode("/library", "a/" + number + ".mp3"));
	}

	@Test
	public void loadedTracksComeBackInTrackNumberOrder() {
		final Track one = track(1);
		final Track two = track(2);
		final Track three = track(3);
		final Album album = LazyLoadAlbum.newInstance("Album", ImmutableList.of(ArtistFunctions.FOR_STRING.apply("Artist")),
				AlbumLoaders.fromTracks(ImmutableList.of(three, one, two)));

		// Compared by equality and order.
		assertEquals(ImmutableList.of(one, two, three), ImmutableList.copyOf(album.getTracks()));
	}
}
