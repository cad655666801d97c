/*
 * A path token for the album's genre. Its values go unchanged, through the identity function, to
 * the parent's multi-value helper under the label "Genre", and a space replacement can be given.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.google.common.base.Functions;

public class GenreNameToken extends SpaceSwitchableToken {

	public GenreNameToken() {
	}

	public GenreNameToken(final String spaceReplacement) {
		super(spaceReplacement);
	}

	@Override
	protected String getTargetString(final Album album, final Track track) throws UnsetPropertyException {
		return getTargetStringForMultiValue(track, "Genre", album.getGenre(), Functions.<String>identity());
	}
}
