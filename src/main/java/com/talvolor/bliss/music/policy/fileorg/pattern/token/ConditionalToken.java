/*
 * Evaluates the condition token only to learn whether its property is set, and discards its value.
 * An UnsetPropertyException from the condition gives an empty string, while any other exception
 * from it propagates. When the condition succeeds, the result token's value, or its exception, is
 * returned.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

import java.io.IOException;
import java.util.List;

/**
 * "condition?result": gives the result when the condition's property is set, otherwise nothing.
 */
public class ConditionalToken implements Token {

	private final Token condition;
	private final Token result;

	public ConditionalToken(final Token condition, final Token result) {
		this.condition = condition;
		this.result = result;
	}

	@Override
	public String evaluate(final Album album, final Track track) throws IOException, InvalidPropertyException {
		try {
			condition.evaluate(album, track);
		} catch (final UnsetPropertyException e) {
			return "";
		}
		return result.evaluate(album, track);
	}

	/**
	 * A conditional takes no parameters.
	 */
	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		throw new UnsupportedOperationException("Cannot parameterise " + getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + condition + "?" + result + "]";
	}
}
