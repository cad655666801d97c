/*
 * Runs the same album-and-artist release query as its parent but with a looser XPath function
 * resolver. That resolver binds the equals-ignore-disc-number name to TrueXpathFunction.INSTANCE
 * rather than to EqualsToleratingDiscNumberArtifact.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.xml.SingleFunctionResolver;
import com.talvolor.xml.TrueXpathFunction;

public class LooseAlbumArtistReleaseQuery extends AlbumArtistReleaseQuery {

	/**
	 * This resolver is shared with LooseAlbumNameOnlyReleaseQuery, so changing it affects both
	 * loose queries.
	 */
	static final SingleFunctionResolver LOOSE_FUNCTION_RESOLVER = new SingleFunctionResolver(EqualsToleratingDiscNumberArtifact.name, TrueXpathFunction.INSTANCE);

	public LooseAlbumArtistReleaseQuery(final HttpClientConfiguration httpConfig,
			final String album, final String artist, final int limit) {
		super(httpConfig, album, artist, limit);
	}

	@Override
	protected SingleFunctionResolver getXpathFunctionResolver() {
		return LOOSE_FUNCTION_RESOLVER;
	}

	
}
