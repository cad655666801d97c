/*
 * Checks that album-artist deduction picks the album artist found on the most tracks, even when a
 * different track artist is more common.
 */
package com.talvolor.bliss.music.tagged;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class AlbumArtistDeductionStrategyTest {

	@Test
	public void albumArtistOnMostTracksWinsOverOneOnFewer() {
		// Band A tags four tracks and Band B five, nine in all.
		final ImmutableList<String> albumArtists = ImmutableList.of("Band A", "Band A", "Band A", "Band A",
				"Band B", "Band B", "Band B", "Band B", "Band B");
		final ImmutableList<String> trackArtists = ImmutableList.of("Singer", "Singer", "Singer", "Singer", "Singer",
				"Guest", "Guest", "Guest", "Guest");

		// The track count is nine, and Band B, with five of the nine, is the only artist expected.
		assertEquals(ImmutableList.of("Band B"), ImmutableList.copyOf(
				AlbumArtistDeductionStrategy.withAlbumArtists(albumArtists).withTrackArtists(9, trackArtists).deduce()));
	}
}
