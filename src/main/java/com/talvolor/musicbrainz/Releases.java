/*
 * Builds the release lookup URI that Release.getUri returns.
 */
package com.talvolor.musicbrainz;

import java.net.URI;

public class Releases {

	public static final URI releaseEndpoint(String releaseId) {
		return URI.create(Endpoint.LOOKUP_ENDPOINT + "release/" + releaseId);
	}

}
