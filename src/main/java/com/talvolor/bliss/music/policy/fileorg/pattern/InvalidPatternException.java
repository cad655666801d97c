package com.talvolor.bliss.music.policy.fileorg.pattern;

/**
 * The pattern holds text the lexer doesn't accept.
 */
public class InvalidPatternException extends PatternLexerException {

	public InvalidPatternException(final String message) {
		super(message);
	}
}
