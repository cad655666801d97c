/*
 * Holds a fixed list of artist query parts and creates an ArtistQuery from them for a given HTTP
 * configuration.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class LuceneSyntaxArtistQueryBuilder {

	private final List<ArtistQueryPart> queryParts;

	LuceneSyntaxArtistQueryBuilder(final ImmutableList<ArtistQueryPart> queryParts) {
		this.queryParts = queryParts;
	}
	
	/**
	 * Every query created here gets the same immutable parts list; only the HTTP configuration
	 * differs between them.
	 */
	public ArtistQuery createQuery(final HttpClientConfiguration httpConfig) {
		return new ArtistQuery(httpConfig, queryParts);
	}

}
