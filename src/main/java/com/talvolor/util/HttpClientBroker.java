package com.talvolor.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Hands out the HTTP client shared by the online lookups.
 */
public class HttpClientBroker {

	private static final HttpClient MULTI_THREADED_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * A client that may be used by several threads at once; its connections are pooled.
	 */
	public static HttpClient multiThreadedClient() {
		return MULTI_THREADED_CLIENT;
	}
}
