/*
 * Base web-service URLs, each built from system properties with defaults.
 */
package com.talvolor.musicbrainz;

public class Endpoint {

	/**
	 * The properties are read once when the class initializes, so they must be set before its
	 * first use.
	 */
	public static final String DOMAIN = "http://" + System.getProperty("OMA_MUSICBRAINZ_HOST", "musicbrainz-mirror.example");

	/**
	 * Both bases end in /ws/2/, so callers append a resource path such as release/.
	 */
	public static final String QUERY_ENDPOINT = DOMAIN + ":" + System.getProperty("OMA_MUSICBRAINZ_QUERY_PORT", "5001") + "/ws/2/";
	public static final String LOOKUP_ENDPOINT = DOMAIN + ":" + System.getProperty("OMA_MUSICBRAINZ_LOOKUP_PORT", "5000") + "/ws/2/";
}
