/*
 * Supplies fixed pattern text: evaluateUnrestricted ignores the album and track and returns the
 * literal exactly as it was given.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

/**
 * Fixed text of the pattern, e.g. the " - " of "&lt;album_artist&gt; - &lt;album_name&gt;".
 */
public class LiteralToken extends FilesystemSensitiveToken {

	private final String literal;

	public LiteralToken(final String literal) {
		this.literal = literal;
	}

	@Override
	public String evaluateUnrestricted(final Album album, final Track track) {
		return literal;
	}

	@Override
	public String toString() {
		// Shows the literal in brackets, e.g. LiteralToken[ - ].
		return getClass().getSimpleName() + "[" + literal + "]";
	}
}
