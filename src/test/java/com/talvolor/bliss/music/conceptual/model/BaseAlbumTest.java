/*
 * Checks movedTrack on an album with two tracks: one built without a storage node, and one
 * lazy-load track on the node being moved.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class BaseAlbumTest {

	@Test
	public void movedTrackReplacesTheMovedTrackNotATrackWithoutNodes() {
		final StorageNode from = new MutablePropertyStorageNode("/library", "a/1.mp3");
		final StorageNode to = new MutablePropertyStorageNode("/library", "b/1.mp3");
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"),
				new ImmutableTrack().setName("No nodes"), new LazyLoadTrack("Moved", from));

		final Album moved = album.movedTrack(from, to);

		// After the move, the album's only storage node is the target; the source node is gone.
		assertEquals(ImmutableSet.of(to), ImmutableSet.copyOf(moved.getStorageNodes()));
		// Two tracks remain, so the track without nodes is kept and not taken for the moved one.
		assertEquals(2, moved.getTracks().size());
	}
}
