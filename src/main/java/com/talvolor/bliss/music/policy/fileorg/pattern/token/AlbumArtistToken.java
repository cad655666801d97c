/*
 * A path token for the album's artists. Their names, taken through ArtistFunctions.NAME from a
 * copy of the artist list, go to the parent's multi-value helper under the label "Album artist". A
 * space replacement can also be given.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.google.common.collect.ImmutableList;

public class AlbumArtistToken extends SpaceSwitchableToken {

	public AlbumArtistToken() {
	}

	public AlbumArtistToken(final String spaceReplacement) {
		super(spaceReplacement);
	}

	@Override
	protected String getTargetString(final Album album, final Track track) throws UnsetPropertyException {
		return getTargetStringForMultiValue(track, "Album artist", ImmutableList.copyOf(album.getArtists()), ArtistFunctions.NAME);
	}
}
