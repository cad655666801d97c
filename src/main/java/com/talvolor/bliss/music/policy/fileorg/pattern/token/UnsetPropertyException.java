package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Track;

/**
 * A property of a track or album that a token needs has no value.
 */
public class UnsetPropertyException extends InvalidPropertyException {

	public UnsetPropertyException(final String message, final Track track) {
		super(message, track);
	}
}
