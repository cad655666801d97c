/*
 * Holds a pattern string and the tokens a lexer made from it, and lex is the usual way to create
 * one. filenameFor builds one path by appending each token's value in list order; e.g. tokens
 * giving "Artist", "/" and "Album" yield "Artist/Album".
 */
package com.talvolor.bliss.music.policy.fileorg.pattern;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.InvalidPropertyException;
import com.talvolor.bliss.music.policy.fileorg.pattern.token.Token;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/**
 * A lexed file organisation pattern: gives the library relative path a track should have.
 */
public class FileOrgPattern {

	private final String pattern;
	private final List<Token> tokens;

	public FileOrgPattern(final String pattern, final List<? extends Token> tokens) {
		this.pattern = pattern;
		// An immutable copy, so later changes to the lexer's list don't reach this pattern, and
		// getTokens can hand the list out.
		this.tokens = ImmutableList.copyOf(tokens);
	}

	public static FileOrgPattern lex(final String pattern, final FileOrgPatternLexer lexer) throws PatternLexerException {
		return new FileOrgPattern(pattern, lexer.lex(pattern));
	}

	public String filenameFor(final Album album, final Track track) throws IOException, CouldntEvaluateException {
		final StringBuilder sb = new StringBuilder();
		try {
			for (final Token token : tokens) {
				sb.append(token.evaluate(album, track));
			}
		} catch (final InvalidPropertyException e) {
			throw new CouldntEvaluateException("Couldn't evaluate " + pattern + " for " + track + ": " + e.getMessage(), e);
		}
		return sb.toString();
	}

	public List<Token> getTokens() {
		return tokens;
	}

	@Override
	public String toString() {
		return pattern;
	}
}
