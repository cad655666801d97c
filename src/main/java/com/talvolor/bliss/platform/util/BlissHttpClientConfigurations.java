/*
 * Builds an HttpClientConfiguration whose header array starts with the bliss User-Agent and
 * continues with any caller-supplied name/value pairs in order.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.util.Tuple;

import org.apache.commons.httpclient.Header;

public class BlissHttpClientConfigurations {

	public static HttpClientConfiguration userAgentAndAcceptGzip(final Version version,
			Tuple<String, String>... headers) {
		// One slot is reserved for the User-Agent. For example, two tuples give an array of three,
		// and fromPlatform passes none, so its array has one.
		final Header[] headersArray = new Header[headers.length + 1];
		headersArray[0] = NetUtils.userAgentBliss(version);
		int index = 1;
		for (final Tuple<String, String> headerParam : headers) {
			// Tuple field a becomes the header name and b becomes the value.
			headersArray[index++] = new Header(headerParam.a, headerParam.b);
		}
		return HttpClientConfigurations.withHeaders(headersArray);
	}

	public static HttpClientConfiguration fromPlatform(Platform context) {
		return userAgentAndAcceptGzip(context.getVersion());
	}
}
