package com.talvolor.bliss.music.policy.fileorg.pattern;

/**
 * The pattern couldn't give a path for a track, e.g. because a tag it names is unset.
 */
public class CouldntEvaluateException extends Exception {

	public CouldntEvaluateException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
