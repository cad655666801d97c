/*
 * Album-name-only release query that swaps in the loose resolver from
 * LooseAlbumArtistReleaseQuery, binding equals-ignore-disc-number to TrueXpathFunction.INSTANCE.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import javax.xml.xpath.XPathFunctionResolver;

public class LooseAlbumNameOnlyReleaseQuery extends AlbumNameOnlyReleaseQuery {

	public LooseAlbumNameOnlyReleaseQuery(final HttpClientConfiguration httpConfig,
			final String album, final int limit) {
		super(httpConfig, album, limit);
	}

	@Override
	protected XPathFunctionResolver getXpathFunctionResolver() {
		return LooseAlbumArtistReleaseQuery.LOOSE_FUNCTION_RESOLVER;
	}

}
