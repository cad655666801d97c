package com.talvolor.bliss.music.policy.fileorg.pattern;

import java.io.IOException;

/**
 * The track has no file to take a path from.
 */
public class TrackFileMissingException extends IOException {

	public TrackFileMissingException(final String message) {
		super(message);
	}
}
