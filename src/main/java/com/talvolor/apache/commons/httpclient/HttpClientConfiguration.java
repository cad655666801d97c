package com.talvolor.apache.commons.httpclient;

import java.net.URLConnection;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Settings (such as request headers) applied to each outgoing request, whether it goes through
 * commons-httpclient or a plain {@link URLConnection}.
 */
public interface HttpClientConfiguration {

	void configure(HttpMethod method);

	void configure(URLConnection connection);
}
