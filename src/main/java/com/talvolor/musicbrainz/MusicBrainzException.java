/*
 * Checked exception for MusicBrainz failures, with or without a cause.
 */
package com.talvolor.musicbrainz;

public class MusicBrainzException extends Exception {

	public MusicBrainzException(String string, Throwable e) {
		super(string, e);
	}

	public MusicBrainzException(String string) {
		super(string);
	}

}
