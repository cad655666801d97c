/*
 * Builds a disc id lookup URI by appending discid/ and the id to the lookup base.
 */
package com.talvolor.musicbrainz;

import java.net.URI;

public class CdStubs {

	public static final URI cdStubEndpoint(String cdStubId) {
		return URI.create(Endpoint.LOOKUP_ENDPOINT + "discid/" + cdStubId);
	}

}
