package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

import java.io.IOException;

/**
 * A token whose value has its spaces replaced, e.g. "album_artist" gives "The_Band". With no
 * replacement given, spaces are removed.
 */
public abstract class SpaceSwitchableToken extends FilesystemSensitiveToken {

	private final String spaceReplacement;

	SpaceSwitchableToken() {
		this("");
	}

	SpaceSwitchableToken(final String spaceReplacement) {
		this.spaceReplacement = spaceReplacement;
	}

	protected String getSpaceReplacement() {
		return spaceReplacement;
	}

	@Override
	protected final String evaluateUnrestricted(final Album album, final Track track) throws IOException, InvalidPropertyException {
		return getTargetString(album, track).replace(" ", spaceReplacement);
	}

	protected abstract String getTargetString(Album album, Track track) throws IOException, InvalidPropertyException;
}
