/*
 * Label tied to one already-known Release. retrieve passes
 * MusicBrainzDiscIdentifyingReleaseLabel.execute a function that parses that release, using the
 * properties and HTTP configuration taken from the QueryParams it receives.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.common.IdentifyingLabel;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.musicbrainz.Release;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

class MusicBrainzReleaseIdentifyingReleaseLabel extends IdentifyingLabel<AlbumInfo> {

	private final Release release;

	MusicBrainzReleaseIdentifyingReleaseLabel(final Release release) {
		this.release = release;
	}

	@Override
	public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query,
	                                    final HttpClientConfiguration httpConfig) {
		return MusicBrainzDiscIdentifyingReleaseLabel.execute(query, httpConfig, new Function<QueryParams, Iterable<AlbumInfo>>() {
			@Override
			public Iterable<AlbumInfo> apply(final QueryParams input) {
				// No search happens here: the result is always one album parsed from the stored
				// release, with a fixed score of 1.0.
				return ImmutableList.of((AlbumInfo)
						new MusicBrainzAlbumInfoParser().parse(
								release, 1.0, input.props, input.httpConfig));
			}
		});
	}

	@Override
	public String toString() {
		// Prints only the release id in short-prefix style, which identifies the label in logs.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(release.getId()).toString();
	}

}
