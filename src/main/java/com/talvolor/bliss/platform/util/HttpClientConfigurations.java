/*
 * Factories for HttpClientConfiguration: a no-op one, and one that sends the bliss user-agent
 * header plus gzip acceptance, built from a Version directly or from a Platform's version.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.NullHttpClientConfiguration;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.Version;

import org.apache.commons.httpclient.Header;

public class HttpClientConfigurations {

	public static HttpClientConfiguration nullConfig() {
		return NullHttpClientConfiguration.INSTANCE;
	}

	public static HttpClientConfiguration userAgentAndAcceptGzip(Version version) {
		Header userAgentBliss = NetUtils.userAgentBliss(version);
		return new HttpClientConfigurationWithHeaders(userAgentBliss);
	}

	public static HttpClientConfiguration fromPlatform(Platform context) {
		return userAgentAndAcceptGzip(context.getVersion());
	}
}
