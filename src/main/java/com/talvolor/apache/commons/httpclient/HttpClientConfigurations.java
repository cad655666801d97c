package com.talvolor.apache.commons.httpclient;

import com.talvolor.bliss.platform.util.HttpClientConfigurationWithHeaders;

import org.apache.commons.httpclient.Header;

public class HttpClientConfigurations {

	public static HttpClientConfiguration nullConfig() {
		return NullHttpClientConfiguration.INSTANCE;
	}

	/**
	 * Sends the given headers (plus Accept-Encoding gzip) with every request.
	 */
	public static HttpClientConfiguration withHeaders(Header... headers) {
		return new HttpClientConfigurationWithHeaders(headers);
	}
}
