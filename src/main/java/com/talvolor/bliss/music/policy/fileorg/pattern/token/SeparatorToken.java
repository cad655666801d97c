/*
 * Token for the pattern's folder separator: it yields File.separator of the running platform
 * whatever the album or track.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

import java.io.File;
import java.util.List;

/**
 * The '/' of a pattern: a folder separator of this file system.
 */
public class SeparatorToken implements Token {

	@Override
	public String evaluate(final Album album, final Track track) {
		return File.separator;
	}

	/**
	 * This token takes no arguments, so every call throws UnsupportedOperationException.
	 */
	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		throw new UnsupportedOperationException("Cannot parameterise " + getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
