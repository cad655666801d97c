/*
 * Immutable wrapper around a disc id string. fromString is the only way to create one.
 */
package com.talvolor.musicbrainz;

public class MusicBrainzDiscId {

	private final String discId;

	private MusicBrainzDiscId(String discId) {
		this.discId = discId;
	}

	public String getDiscId() {
		return discId;
	}

	@Override
	public String toString() {
		// Returns the bare id, so the object can be concatenated directly into a URL.
		return this.discId;
	}

	public static MusicBrainzDiscId fromString(String discId) {
		return new MusicBrainzDiscId(discId);
	}
}
