/*
 * Base for number tokens. A subclass supplies the number, the token's name, an auto strategy and a
 * way to build itself with a strategy; this class checks that the number is present and formats
 * it. parameterise turns a single literal parameter into a strategy and returns the subclass's new
 * token.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.util.Option;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A number token that takes a padding argument: "n" repeated for a minimum length, or "auto".
 */
public abstract class LeadingZeroToken extends FilesystemSensitiveToken {

	static final String AUTO = "auto";
	static final char MINIMUM_LENGTH_MARKER = 'n';

	private final LeadingZeroStrategy leadingZeroStrategy;

	LeadingZeroToken(final LeadingZeroStrategy leadingZeroStrategy) {
		this.leadingZeroStrategy = leadingZeroStrategy;
	}

	@Override
	protected String evaluateUnrestricted(final Album album, final Track track) throws IOException, InvalidPropertyException {
		final Option<Integer> number = getNumber(album, track);
		// An absent number is reported through TrackNameToken.throwUnsetProperty under the token's
		// name. format receives the album as well as the number.
		if (!number.populated()) {
			TrackNameToken.throwUnsetProperty(getTokenName(), track);
		}
		return leadingZeroStrategy.format(number.get(), album);
	}

	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		final LiteralToken literal = getSingleLiteralToken(parameters,
				getClass().getSimpleName() + " only accepts one parameter: the padding, e.g. nn or " + AUTO);
		final String padding = literal.evaluateUnrestricted(null, null);
		// The match is case-sensitive: "auto" picks the auto strategy, but "AUTO" does not.
		if (AUTO.equals(padding)) {
			return parameterise(createAutoLeadingZeroStrategy());
		}
		// The isEmpty check is needed because containsOnly is true for an empty string. E.g. "nnn"
		// calls ofLength(3), while "", "nnx" or "3" fall through to the exception.
		if (!padding.isEmpty() && StringUtils.containsOnly(padding, MINIMUM_LENGTH_MARKER)) {
			return parameterise(PaddingLeadingZeroStrategy.ofLength(padding.length()));
		}
		throw new IllegalArgumentException("Unrecognised padding for " + getTokenName() + ": " + padding);
	}

	static LiteralToken getSingleLiteralToken(final List<? extends Token> parameters, final String message) {
		// Rejects no parameters, more than one, or a single one that is not a literal, using the
		// caller's message.
		if (parameters.size() != 1 || !(parameters.get(0) instanceof LiteralToken)) {
			throw new IllegalArgumentException(message);
		}
		return (LiteralToken) parameters.get(0);
	}

	protected abstract String getTokenName();

	protected abstract Option<Integer> getNumber(Album album, Track track) throws IOException, InvalidPropertyException;

	protected abstract LeadingZeroStrategy createAutoLeadingZeroStrategy();

	protected abstract Token parameterise(LeadingZeroStrategy leadingZeroStrategy);
}
