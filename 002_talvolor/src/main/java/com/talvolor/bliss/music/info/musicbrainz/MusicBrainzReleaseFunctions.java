/*
 * Guava functions over MusicBrainz releases: MBID reads a release's id, and toAlbumInfo parses a
 * release into album info.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.musicbrainz.Release;
import com.google.common.base.Function;

public class MusicBrainzReleaseFunctions {

	public static final Function<Release, String> MBID = new Function<Release, String>() {
		@Override
		public String apply(final Release input) {
			// Used by the query context to list queried releases by id.
			return input.getId();
		}
	};

	public static Function<Release, AlbumInfo> toAlbumInfo(final double score,
	                                                       final Property<?>[] props,
	                                                       final HttpClientConfiguration httpClientConfiguration) {
		return new Function<Release, AlbumInfo>() {
			@Override
			public AlbumInfo apply(final Release input) {
				// A new parser is created for each release, and all releases share the given score
				// and properties.
				return (AlbumInfo) new MusicBrainzAlbumInfoParser().parse(input, score, props, httpClientConfiguration);
			}
		};
	}

}
