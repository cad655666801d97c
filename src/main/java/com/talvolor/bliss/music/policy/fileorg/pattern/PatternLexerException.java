package com.talvolor.bliss.music.policy.fileorg.pattern;

/**
 * A file organisation pattern couldn't be lexed.
 */
public class PatternLexerException extends Exception {

	public PatternLexerException(final String message) {
		super(message);
	}

	public PatternLexerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
