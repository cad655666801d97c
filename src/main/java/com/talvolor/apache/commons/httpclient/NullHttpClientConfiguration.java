/*
 * One shared configuration whose two configure methods do nothing, so each request goes out
 * exactly as it was built.
 */
package com.talvolor.apache.commons.httpclient;

import java.net.URLConnection;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Leaves every request as it is.
 */
public enum NullHttpClientConfiguration implements HttpClientConfiguration {
	INSTANCE;

	@Override
	public void configure(HttpMethod method) {
	}

	@Override
	public void configure(URLConnection connection) {
	}
}
