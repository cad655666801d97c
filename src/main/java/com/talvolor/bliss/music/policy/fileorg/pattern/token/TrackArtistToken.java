/*
 * Pattern token for a track's artists, with spaces replaced as SpaceSwitchableToken sets.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;

import java.io.IOException;

public class TrackArtistToken extends SpaceSwitchableToken {

	public TrackArtistToken() {
	}

	public TrackArtistToken(final String spaceReplacement) {
		super(spaceReplacement);
	}

	@Override
	protected String getTargetString(final Album album, final Track track) throws IOException, UnsetPropertyException {
		return getTargetStringForMultiValue(track, "Track artist", track.getTrackArtist(), ArtistFunctions.NAME);
	}
}
