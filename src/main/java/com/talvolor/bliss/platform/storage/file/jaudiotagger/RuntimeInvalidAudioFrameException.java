package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;

/**
 * Unchecked form of jaudiotagger's InvalidAudioFrameException, for use inside suppliers.
 */
public class RuntimeInvalidAudioFrameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeInvalidAudioFrameException(String message, InvalidAudioFrameException e) {
		super(message, e);
	}
}
