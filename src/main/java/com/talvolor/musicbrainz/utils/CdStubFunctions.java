/*
 * Guava functions that read a CD stub's title and artist, with Option-returning variants for
 * callers that handle missing values.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.CdStub;
import com.talvolor.util.Option;
import com.google.common.base.Function;

public class CdStubFunctions {
	public static final Function<CdStub, String> TITLE = new Function<CdStub, String>() {
		@Override
		public String apply(CdStub cdStub) {
			return cdStub.getTitle();
		}
	};

	/**
	 * A null or empty title becomes none through the shared wrapper.
	 */
	public static final Function<CdStub, Option<String>> OPTIONAL_TITLE = new MusicBrainzFunctions.OptionalStringWrapperFunction<CdStub>(
			TITLE);

	public static final Function<CdStub, Option<String>> OPTIONAL_ARTIST_NAME = new Function<CdStub, Option<String>>() {

		@Override
		public Option<String> apply(CdStub cdStub) {
			// Unlike the title, the artist is wrapped in some without any null or empty check.
			return Option.some(cdStub.getArtist());
		}
	};

}
