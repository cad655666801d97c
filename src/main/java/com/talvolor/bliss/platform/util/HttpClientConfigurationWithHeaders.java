/*
 * Serializable HTTP configuration that asks for gzip responses and adds a fixed set of extra
 * headers, applied either to a commons-httpclient method or to a plain URLConnection.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.io.Serializable;
import java.net.URLConnection;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class HttpClientConfigurationWithHeaders implements HttpClientConfiguration, Serializable {

	private final Header[] headers;

	public HttpClientConfigurationWithHeaders(Header... headers) {
		this.headers = headers;
	}

	@Override
	public void configure(HttpMethod getMethod) {
		// addRequestHeader appends, so a passed header with an existing name is sent alongside the
		// earlier one.
		getMethod.addRequestHeader(new Header("Accept-Encoding", "gzip"));
		for (Header header : headers) {
			getMethod.addRequestHeader(header);
		}
	}

	@Override
	public void configure(URLConnection openConnection) {
		openConnection.setRequestProperty("Accept-Encoding", "gzip");
		for (Header header : headers) {
			// setRequestProperty replaces, so a later header with the same name, even
			// Accept-Encoding, overwrites the earlier value.
			openConnection.setRequestProperty(header.getName(), header.getValue());
		}
	}
}
