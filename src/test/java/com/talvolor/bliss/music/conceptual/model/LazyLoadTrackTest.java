/*
 * Checks LazyLoadTrack's equality and hashing, its reading of the track number tag, and how a set
 * track number survives serialisation.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class LazyLoadTrackTest {

	@Test
	public void tracksWithTheSameNodesButDifferentNamesMatchInAHashSet() {
		final StorageNode sn = new MutablePropertyStorageNode("/library", "a/1.mp3");
		final LazyLoadTrack before = new LazyLoadTrack("Old title", sn);
		final LazyLoadTrack after = new LazyLoadTrack("New title", sn);

		// Two tracks on the same node with different names are equal and hash alike, so a hash set
		// finds a renamed track as the one it already holds.
		assertEquals(before, after);
		assertEquals(before.hashCode(), after.hashCode());
		assertTrue(ImmutableSet.of(before).contains(after));
	}

	@Test
	public void nonNumericTrackNumberTagGivesNoTrackNumber() throws Exception {
		final MutablePropertyStorageNode sn = new MutablePropertyStorageNode("/library", "a/1.mp3");
		// "abc" can't be read as a number; the test expects an empty option and no exception.
		sn.setProperty(CommonTags.TRACK_NUMBER, "abc");

		assertFalse(new LazyLoadTrack("Title", sn).getTrackNumber().populated());
	}

	@Test
	public void keepsASetTrackNumberThroughSerialisation() throws Exception {
		final LazyLoadTrack track = (LazyLoadTrack) new LazyLoadTrack("Title").setTrackNumber(3);
		// The track is serialised and deserialised with commons-lang3. The number 3 was set
		// directly, with no node to read it from.
		final LazyLoadTrack copy = SerializationUtils.deserialize(SerializationUtils.serialize(track));

		// getOrElse(null) gives null when the option is empty, so a lost number would fail against
		// 3.
		assertEquals(Integer.valueOf(3), copy.getTrackNumber().getOrElse((Integer) null));
	}
}
