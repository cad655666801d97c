/*
 * Checked failure to build a genre tree, keeping the underlying cause.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

public class GenreTreeCreationException extends Exception {

	public GenreTreeCreationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
