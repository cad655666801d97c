/*
 * Implements the loose MusicBrainz search strategy. The constructor passes the album, properties
 * and HTTP settings up to the parent supplier, and doGetQueries delegates all query building to
 * MusicBrainzQueryUtils.getAllQueries.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;

/**
 * MusicBrainz `loose` search strategy.
 *<p>
 * Supplies every query that can be built from the album.
 * 
 */

public class TagBasedLooseQuerySupplier extends
		DefaultMusicBrainzAlbumQuerySupplier<MusicBrainzQueryContext, AlbumInfo> {

	TagBasedLooseQuerySupplier(Album album, Property<?>[] props,
			HttpClientConfiguration httpConfig) {
		super(album, props, httpConfig);
	}

	@Override
	protected Iterable<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> doGetQueries(Album item, 
			Property<?>[] props, HttpClientConfiguration httpConfig){
		// The props argument is not consulted here, so only the album and the HTTP configuration
		// shape the returned queries.
		return MusicBrainzQueryUtils.getAllQueries(item, httpConfig);
	}
}
