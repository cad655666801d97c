/*
 * A path token for the album's name, with an optional space replacement passed to the parent.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

public class AlbumNameToken extends SpaceSwitchableToken {

	public AlbumNameToken() {
	}

	public AlbumNameToken(final String spaceReplacement) {
		super(spaceReplacement);
	}

	@Override
	protected String getTargetString(final Album album, final Track track) {
		final String name = album.getName();
		// A null name and an empty name are both reported as the unset property "Album name".
		if (null == name || name.isEmpty()) {
			TrackNameToken.throwUnsetProperty("Album name", track);
		}
		return name;
	}
}
