/*
 * Static factories that build CoverArtLocation instances from files, URLs, URIs and strings. Plain
 * creation gives a UriCoverArtLocation, while the createCacheing variants wrap a
 * UrlCoverArtLocation or a UriCoverArtLocation in a CachedCoverArtLocation with the default
 * timeout. Malformed input becomes an unchecked exception.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Throwables;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class CoverArtLocations {

	public static CoverArtLocation createQuietly(File file) {
		// Files go through their absolute file URI and an HTTP configuration from
		// HttpClientConfigurations.nullConfig().
		return createQuietly(file.getAbsoluteFile().toURI().toString(), HttpClientConfigurations.nullConfig());
	}

	public static CoverArtLocation create(URL url, HttpClientConfiguration httpConfig) {
		return new UriCoverArtLocation(toUriPropogateException(url), httpConfig);
	}

	private static URI toUriPropogateException(URL url) {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			// A URL that is not a valid URI is rethrown wrapped in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	public static CoverArtLocation createCacheing(URL url, HttpClientConfiguration httpConfig) {
		return new CachedCoverArtLocation(new UrlCoverArtLocation(url, httpConfig));
	}

	public static CoverArtLocation createCacheing(URI uri, HttpClientConfiguration httpConfig) {
		return new CachedCoverArtLocation(new UriCoverArtLocation(uri, httpConfig));
	}

	public static CoverArtLocation createQuietly(String url, HttpClientConfiguration httpConfig) {
		try {
			return create(new URL(url), httpConfig);
		} catch (MalformedURLException e) {
			// A malformed string is reported as an IllegalArgumentException that carries the
			// offending text.
			throw new IllegalArgumentException("URL is malformed: " + url, e);
		}
	}

	public static CoverArtLocation createCacheingQuietly(String url, HttpClientConfiguration httpConfig) {
		// The string is parsed by UrlUtils.createQuietly and then takes the URL caching path.
		return createCacheing(UrlUtils.createQuietly(url), httpConfig);
	}
}
