/*
 * Base for search calls; query prefixes a relative search string with Endpoint.QUERY_ENDPOINT.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.musicbrainz.Endpoint;

abstract class MusicBrainzQuery extends MusicBrainzCall {

	public MusicBrainzQuery(final HttpClientConfiguration httpConfig) {
		super(httpConfig);
	}

	/**
	 * The query text is appended as given, so any escaping must already be in the string passed
	 * in.
	 */
	protected static String query(final String query) {
		return new StringBuilder().append(Endpoint.QUERY_ENDPOINT).append(query).toString();
	}
}
