/*
 * Checks that ORDERED_BY_POSITION puts a track whose getTrackNumber throws IOException after a
 * track numbered 1, and the sort still completes.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.junit.Test;

public class TracksTest {

	@Test
	public void aTrackWhoseNumberCannotBeReadSortsAfterANumberedOne() {
		final MutablePropertyStorageNode sn = new MutablePropertyStorageNode("/library", "a/1.mp3");
		sn.setProperty(CommonTags.TRACK_NUMBER, "1");
		final Track numbered = new LazyLoadTrack("Numbered", sn);
		// Overrides getTrackNumber to throw, standing for a tag that can't be read.
		final Track unreadable = new LazyLoadTrack("Unreadable", new MutablePropertyStorageNode("/library", "a/2.mp3")) {
			@Override
			public Option<Integer> getTrackNumber() throws IOException {
				throw new IOException("unreadable");
			}
		};

		// The unreadable track comes first in the input, so the sorted copy must move it behind
		// the numbered one.
		assertEquals(ImmutableList.of(numbered, unreadable), Tracks.ORDERED_BY_POSITION.sortedCopy(ImmutableList.of(unreadable, numbered)));
	}
}
