/*
 * Evaluates a sequence of tokens as one token by joining their results in list order.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/**
 * The tokens between two '|' of a pattern, evaluated as one token.
 */
public class TokenGroup implements Token {

	/**
	 * The list is copied into an immutable list on construction, so later changes to the caller's
	 * list don't reach the group. ImmutableList.copyOf rejects null elements.
	 */
	private final List<Token> tokens;

	public TokenGroup(final List<? extends Token> tokens) {
		this.tokens = ImmutableList.copyOf(tokens);
	}

	public List<Token> getTokens() {
		return tokens;
	}

	@Override
	public String evaluate(final Album album, final Track track) throws IOException, InvalidPropertyException {
		final StringBuilder sb = new StringBuilder();
		// An exception from any token stops evaluation and propagates. An empty group yields an
		// empty string.
		for (final Token token : tokens) {
			sb.append(token.evaluate(album, track));
		}
		return sb.toString();
	}

	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		throw new UnsupportedOperationException("Cannot parameterise " + getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + tokens;
	}
}
