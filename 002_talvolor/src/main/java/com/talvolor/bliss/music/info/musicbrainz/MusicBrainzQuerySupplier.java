/*
 * Supplies exactly one prebuilt query. doGetQueries ignores its props and httpConfig arguments and
 * returns that query. The constructor still forwards props and httpConfig to the parent.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.google.common.collect.ImmutableList;

class MusicBrainzQuerySupplier extends DefaultMusicBrainzQuerySupplier<MusicBrainzQueryContext, AlbumInfo> {

	private final XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> query;

	public MusicBrainzQuerySupplier(final Property<?>[] props,
	                                final HttpClientConfiguration httpConfig,
	                                final XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> query) {
		super(props, httpConfig);
		this.query = query;
	}

	@Override
	protected Iterable<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>
	doGetQueries(final Property<?>[] props, final HttpClientConfiguration httpConfig) {
		// Single-element immutable list, so the parent sees exactly one query.
		return ImmutableList.of(query);
	}

}
