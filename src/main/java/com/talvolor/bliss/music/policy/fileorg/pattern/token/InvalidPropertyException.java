package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Track;

/**
 * A property of a track or album that a token needs has a value it can't use.
 */
public class InvalidPropertyException extends RuntimeException {

	private final Track track;

	public InvalidPropertyException(final String message, final Track track) {
		super(message);
		this.track = track;
	}

	public Track getTrack() {
		return track;
	}
}
