package com.talvolor.bliss.music.policy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

/**
 * What an evaluation of cover art constraints may use, e.g. the HTTP settings for fetching an
 * image. Made by EvaluationParametersBuilder.
 */
public final class EvaluationParameters {
	private final HttpClientConfiguration httpConfig;

	EvaluationParameters(HttpClientConfiguration httpConfig) {
		this.httpConfig = httpConfig;
	}

	public HttpClientConfiguration getHttpConfig() {
		return httpConfig;
	}

	@Override
	public String toString() {
		return "httpConfig: " + httpConfig;
	}
}
