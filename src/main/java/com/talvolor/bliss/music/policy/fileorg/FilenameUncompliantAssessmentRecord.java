/*
 * Records a track whose path differs from the pattern's. It keeps the album and the expected path
 * beside the inherited track and actual path, and getExpected returns the stored path as given.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;

/**
 * The track's path differs from the one the pattern gives.
 */
public class FilenameUncompliantAssessmentRecord extends FilenameAssessmentRecord {

	private final Album album;
	public final String expected;

	public FilenameUncompliantAssessmentRecord(final Album album, final Track track, final String expected, final String actual) {
		super(track, actual);
		this.album = album;
		this.expected = expected;
	}

	public Album getAlbum() {
		return album;
	}

	@Override
	public String getExpected() {
		return expected;
	}
}
