/*
 * Checks that moving featuring text from a track's artist into its title fails as a whole when the
 * title can't be written. A one-track album is built on a node that holds the artist tag but
 * refuses the track name tag. The response is run with NullActivityLog and NullPlatform, and the
 * test reads the node back.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;

import org.junit.Test;

public class MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponseTest {

	@Test
	public void aFailedTrackNameWriteFailsTheMoveAndLeavesTheArtist() throws Exception {
		final MutablePropertyStorageNode node = new MutablePropertyStorageNode("/library", "a/Song.mp3");
		node.setProperty(CommonTags.ARTIST, "A feat. B");
		// The node refuses TRACK_NAME, so the new title can't be written.
		node.doesntSupport(CommonTags.TRACK_NAME);
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("A"), new ImmutableTrack().setName("Song").setStorageNode(node));

		// Group one of the pattern captures " feat. B", the text to be moved.
		final Execution execution = new MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(album, ".*( feat\\. .*)")
				.execute(NullActivityLog.INSTANCE, NullPlatform.INSTANCE);

		assertEquals(Execution.State.FAILURE, execution.getState());
		// The artist keeps its featuring text, so the artist change was not applied on its own.
		assertEquals("A feat. B", node.getProperty(CommonTags.ARTIST));
	}
}
