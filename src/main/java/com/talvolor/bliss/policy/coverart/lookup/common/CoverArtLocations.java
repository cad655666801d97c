/*
 * Static factories that turn files, URLs, URIs or strings into CoverArtLocation objects. Some
 * return a plain URI-backed location, and the createCacheing variants wrap a location in
 * CachedCoverArtLocation. The "Quietly" variants turn checked parsing exceptions into unchecked
 * ones.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Throwables;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class CoverArtLocations {
	/**
	 * The file becomes an absolute file: URI string that goes through the string overload with the
	 * null HTTP configuration.
	 */
	public static CoverArtLocation createQuietly(File file){
		return createQuietly(file.getAbsoluteFile().toURI().toString(), HttpClientConfigurations.nullConfig());
	}
	public static CoverArtLocation create(URL url, HttpClientConfiguration httpConfig) {
		return new UriCoverArtLocation(toUriPropogateException(url), httpConfig);
	}
	
	private static URI toUriPropogateException(URL url) {
		try {
			return url.toURI();
		}catch(URISyntaxException e) {
			// Throwables.propagate wraps the checked URISyntaxException in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}
	/**
	 * The URL overload caches a UrlCoverArtLocation, while the URI overload caches a
	 * UriCoverArtLocation.
	 */
	public static CoverArtLocation createCacheing(URL url, HttpClientConfiguration httpConfig){
		return new CachedCoverArtLocation(new UrlCoverArtLocation(url, httpConfig));
	}
	public static CoverArtLocation createCacheing(URI uri, HttpClientConfiguration httpConfig){
		return new CachedCoverArtLocation(new UriCoverArtLocation(uri, httpConfig));
	}
	public static CoverArtLocation createQuietly(String url, HttpClientConfiguration httpConfig){
		try {
			return CoverArtLocations.create(new URL(url),httpConfig);
		} catch (MalformedURLException e) {
			// A malformed string becomes an IllegalArgumentException that includes the offending
			// text.
			throw new IllegalArgumentException("URL is malformed: " + url, e);
		}
	}
	public static CoverArtLocation createCacheingQuietly(String url, HttpClientConfiguration httpConfig) {
		// The string is parsed by UrlUtils.createQuietly before it reaches the URL overload.
		return CoverArtLocations.createCacheing(UrlUtils.createQuietly(url),httpConfig);
	}
	
}
