/*
 * Pattern token for a track's name. It also holds static helpers that build unset-property and
 * invalid-property exceptions whose messages name the track's storage nodes.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.util.Option;

public class TrackNameToken extends SpaceSwitchableToken {

	public TrackNameToken() {
	}

	public TrackNameToken(final String spaceReplacement) {
		super(spaceReplacement);
	}

	@Override
	protected String getTargetString(final Album album, final Track track) {
		final Option<String> name = track.getName();
		// An absent name and an empty name both count as unset. A name made only of spaces passes.
		if (!name.populated() || name.get().isEmpty()) {
			// This call always throws, so name.get() below runs only for a populated, non-empty
			// name.
			throwUnsetProperty("Track name", track);
		}
		return name.get();
	}

	static void throwUnsetProperty(final String propertyDescription, final Track track) throws UnsetPropertyException {
		// A null track puts "null" in the message instead of failing.
		throw new UnsetPropertyException(propertyDescription + " is not set for " + (track == null ? null : track.getStorageNodes()), track);
	}

	static void throwInvalidProperty(final String propertyDescription, final Track track, final String reason) throws InvalidPropertyException {
		throw invalidPropertyException(propertyDescription, track, reason);
	}

	/**
	 * Builds the exception without throwing it, for callers that need it as a value.
	 */
	static InvalidPropertyException invalidPropertyException(final String propertyDescription, final Track track, final String reason) {
		return new InvalidPropertyException(propertyDescription + " is invalid for " + (track == null ? null : track.getStorageNodes()) + ": " + reason, track);
	}
}
