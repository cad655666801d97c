/*
 * Base for ID lookups; lookup prefixes a relative path such as "release/<id>?inc=..." with
 * Endpoint.LOOKUP_ENDPOINT.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.musicbrainz.Endpoint;

abstract class MusicBrainzLookup extends MusicBrainzCall {

	public MusicBrainzLookup(final HttpClientConfiguration httpConfig) {
		super(httpConfig);
	}

	/**
	 * The path is appended unchanged, so any separator must already be in the endpoint or the
	 * path.
	 */
	protected static String lookup(final String query) {
		return new StringBuilder().append(Endpoint.LOOKUP_ENDPOINT).append(query).toString();
	}

}
