/*
 * Builds an artist lookup URI by appending artist/ and the id to the lookup base.
 */
package com.talvolor.musicbrainz;

import java.net.URI;

public class Artists {

	public static final URI releaseEndpoint(String artistId) {
		return URI.create(Endpoint.LOOKUP_ENDPOINT + "artist/" + artistId);
	}

}
