/*
 * A checked exception that extends Exception directly rather than MusicModelException, so callers
 * can catch it apart; it takes a message, a cause, or both.
 */
package com.talvolor.bliss.music.conceptual.model;

public class MusicModelInitialisationException extends Exception {
	private static final long serialVersionUID = 1L;

	public MusicModelInitialisationException(String message) {
		super(message);
	}

	public MusicModelInitialisationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MusicModelInitialisationException(Throwable cause) {
		super(cause);
	}
}
