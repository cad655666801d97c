/*
 * Checks that setYears copies the list it is given: adding "2000" to the list afterwards leaves
 * the album's years as just "1999".
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class ImmutableAlbumTest {

	@Test
	public void laterChangesToTheGivenYearsDoNotReachTheAlbum() {
		final List<String> years = Lists.newArrayList("1999");
		final Album album = new ImmutableAlbum("Album", ImmutableList.of(ArtistFunctions.FOR_STRING.apply("Artist")),
				ImmutableList.<Track>of()).setYears(years);

		// The list is changed only after the album holds it.
		years.add("2000");

		assertEquals(ImmutableList.of("1999"), ImmutableList.copyOf(album.getYear()));
	}
}
