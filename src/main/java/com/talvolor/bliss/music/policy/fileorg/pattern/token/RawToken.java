/*
 * Emits the album's values for one tag, joined with ','. The lexer registers instances with no
 * tag. parameterise turns the single literal argument into the tag, e.g.
 * "<tag_field:record_label>" uses Tag.fromFriendlyName("record_label") and keeps the space
 * replacement of the spelling used.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * Outputs the raw values of a tag field of the album.
 */
public class RawToken extends SpaceSwitchableToken {

	private final Tag tag;
	public RawToken() {
		tag = null;
	}

	public RawToken(final String spaceReplacement) {
		super(spaceReplacement);
		tag=null;
	}
	
	public RawToken(final String spaceReplacement, final Tag tag) {
		super(spaceReplacement);
		this.tag = tag;
	}

	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		final LiteralToken singleLiteralToken = LeadingZeroToken.getSingleLiteralToken(parameters, this.getClass().getSimpleName() + " only accepts one parameter: the field to use");
		String field = singleLiteralToken.evaluateUnrestricted(null, null);
		return new RawToken(getSpaceReplacement(), Tag.fromFriendlyName(field));
	}
	
	@Override
	protected String getTargetString(final Album album, final Track track) {
		// Values come from the album and the track is not read, so every track of one album gets
		// the same text.
		Iterable<String> properties = album.getProperties(tag);
		return Joiner.on(",").join(properties);
	}
}
