/*
 * A checked exception for the music model, built from a message, a cause, or both.
 */
package com.talvolor.bliss.music.conceptual.model;

public class MusicModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MusicModelException(String message) {
		super(message);
	}

	public MusicModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public MusicModelException(Throwable cause) {
		super(cause);
	}
}
