/*
 * Functions that read a track's title and position, with Option variants that treat null or empty
 * values as absent.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Track;
import com.talvolor.util.Option;
import com.google.common.base.Function;

public class TrackFunctions {
	public static final Function<Track, String> TITLE = new Function<Track, String>() {

		@Override
		public String apply(Track track) {
			// Prefers the track's own title and falls back to its recording's title. It returns
			// null when both are missing, which OPTIONAL_TITLE turns into none.
			if (track.getTitle() != null) {
				return track.getTitle();
			}
			// An empty track title is not null, so it is returned as-is and the recording is never
			// consulted.
			if (track.getRecording() != null) {
				return track.getRecording().getTitle();
			}

			return null;
		}
	};

	public static final Function<Track, Option<String>> OPTIONAL_TITLE = new MusicBrainzFunctions.OptionalStringWrapperFunction<Track>(
			TITLE);

	public static final Function<Track, String> POSITION = new Function<Track, String>() {
		@Override
		public String apply(Track track) {
			return track.getPosition();
		}
	};

	public static final Function<Track, Option<String>> OPTIONAL_POSITION = new MusicBrainzFunctions.OptionalStringWrapperFunction<Track>(
			POSITION);

}
