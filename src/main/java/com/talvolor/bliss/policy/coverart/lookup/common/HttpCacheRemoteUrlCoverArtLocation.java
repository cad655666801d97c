/*
 * Restricts the caching cover-art location to http URLs: the constructor rejects any other
 * protocol, compared case-insensitively, so "https" fails. Before a download stream is opened, the
 * response code is checked and a non-200 status is logged.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.util.HttpURLConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * A version of the CacheRemoteUrlCoverArtLocation that will only serve images using HTTP URLs
 * 
 */
public class HttpCacheRemoteUrlCoverArtLocation extends CacheRemoteUrlCoverArtLocation {

	private static final Logger LOG = Logger.getLogger(HttpCacheRemoteUrlCoverArtLocation.class);

	protected HttpCacheRemoteUrlCoverArtLocation(URL imageUrl, HttpClientConfiguration httpConfig) {
		super(imageUrl, httpConfig);
		if (!imageUrl.getProtocol().equalsIgnoreCase("http")) {
			throw new IllegalArgumentException("Can't create a " + getClass().getSimpleName() + " for " + imageUrl);
		}
	}

	/**
	 * Private, so it serves only objects of exactly this class; the written proxy keeps the URL
	 * and HTTP configuration but not the timeout.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new HttpCacheRemoteUrlCoverArtLocationSerialisationProxy(url, httpConfig);
	}
	
	protected static class HttpCacheRemoteUrlCoverArtLocationSerialisationProxy extends UrlCoverArtLocationSerialisationProxy {
		public HttpCacheRemoteUrlCoverArtLocationSerialisationProxy(URL url, HttpClientConfiguration httpConfig) {
			super(url, httpConfig);
		}

		/**
		 * Goes through the two-argument constructor, so the restored object gets the default
		 * timeout and the http check runs again.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new HttpCacheRemoteUrlCoverArtLocation(url, httpConfig);
		}
	}

	@Override
	protected InputStream openInputStream(final URLConnection openConnection) throws IOException {
		final HttpURLConnection httpConn = (HttpURLConnection) openConnection;
		// Non-200 codes are only logged; the stream is still requested below.
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			LOG.error(HttpURLConnectionUtils.getErrorString(httpConn));
		}
		return super.openInputStream(openConnection);
	}
}
