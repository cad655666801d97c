/*
 * Execution order constants for MusicBrainz queries; smaller values run first.
 */
package com.talvolor.bliss.music.info.musicbrainz;

public final class MusicBrainzQueryOrder {

	public static final int DISC_ID                                                             = 1;
	/**
	 * Shares value 1 with DISC_ID, just as DISC_TOC and the artist-stripped search share 2, so
	 * these values alone do not order such pairs.
	 */
	public static final int ALBUM_ARTIST_NO_DISCNUMBERS                                         = 1;
	public static final int DISC_TOC                                                            = 2;
	public static final int ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_ARTIST_NAME_FROM_ALBUM            = 2;
	public static final int ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_ARTIST_NAME_FROM_ALBUM_STRIP_AMBIGUOUS = 3;
	public static final int ALBUM_ARTIST_NO_DISCNUMBERS_STRIP_DECORATORS                        = 4;
	public static final int FINGERPRINT                                                         = 5;
	public static final int DONT_VALIDATE_RESPONSE                                              = 6;

	/**
	 * Private constructor, so the class only holds constants.
	 */
	private MusicBrainzQueryOrder() { }

}
