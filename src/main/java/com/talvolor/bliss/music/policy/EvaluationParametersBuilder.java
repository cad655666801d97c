/*
 * Mutable builder for evaluation parameters. The HTTP configuration stays null unless it is set,
 * and each call to build uses the value set at that moment.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

public class EvaluationParametersBuilder {
	private HttpClientConfiguration httpConfig;

	public EvaluationParametersBuilder httpConfig(HttpClientConfiguration httpConfig) {
		this.httpConfig = httpConfig;
		return this;
	}

	public EvaluationParameters build() {
		return new EvaluationParameters(httpConfig);
	}
}
