/*
 * Hands the injector the HTTP client settings of the running version, built by
 * BlissHttpClientConfigurations from the one injected Version; each get builds a new
 * configuration.
 */
package com.talvolor.bliss.main

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.platform.model.Version
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations
import com.google.inject.{Inject, Provider}

/** HTTP settings of the running version: its User-Agent header.
	*/
private class HttpClientConfigurationProvider @Inject()(version: Version) extends Provider[HttpClientConfiguration] {
	override def get(): HttpClientConfiguration = BlissHttpClientConfigurations.userAgentAndAcceptGzip(version)
}
