/*
 * Serves cover art from a URL, read through a connection configured by the given HTTP client
 * settings. Its identifier is the URL converted to a URI. The existence check asks the network
 * helper for http-style protocols, checks the local file for file URLs, and assumes any other
 * protocol exists. Reading is final at the public level but routed through a protected method that
 * subclasses can override to change how the stream is opened. Serialisation goes through a proxy
 * that stores the URL and the configuration.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.platform.util.NetUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.DefaultCoverArtLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class UrlCoverArtLocation extends DefaultCoverArtLocation implements Serializable {

	protected final URL url;
	protected final HttpClientConfiguration httpConfig;

	public UrlCoverArtLocation(URL imageUrl, HttpClientConfiguration httpConfig) {
		this.url = imageUrl;
		this.httpConfig = httpConfig;
	}

	/**
	 * Writes a proxy holding the URL and configuration instead of this object.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new UrlCoverArtLocationSerialisationProxy(url, httpConfig);
	}
	
	protected static class UrlCoverArtLocationSerialisationProxy implements Serializable {

		protected final URL url;
		protected final HttpClientConfiguration httpConfig;

		public UrlCoverArtLocationSerialisationProxy(URL url, HttpClientConfiguration httpConfig) {
			this.url = url;
			this.httpConfig = httpConfig;
		}

		/**
		 * Always rebuilds a plain UrlCoverArtLocation from the stored URL and configuration.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new UrlCoverArtLocation(url, httpConfig);
		}

	}

	@Override
	public URI getIdentifier() {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			// A URL that is not a valid URI is reported as an unchecked state error carrying the
			// URL.
			throw new IllegalStateException("Couldn't create URI from " + url, e);
		}
	}

	@Override
	public boolean exists() {
		// Prefix matching means both "http" and "https" go to the network check.
		if (url.getProtocol().startsWith("http")) {
			return NetUtils.exists(url);
		} else if (url.getProtocol().startsWith("file")) {
			try {
				// A file URL becomes a File path, so "file:/art/front.jpg" is checked as
				// /art/front.jpg.
				File file = new File(url.toURI());
				return file.exists();
			} catch (URISyntaxException e) {
				throw new RuntimeException("Failed to work out URI for " + url.toString());
			}
		} else {
			// oh well ... assume yes ...
			return true;
		}
	}

	@Override
	public final InputStream getInput() throws IOException {
		return getInput(url, httpConfig);
	}
	
	protected InputStream getInput(URL url, HttpClientConfiguration httpConfig) throws IOException {
		URLConnection conn = url.openConnection();
		// The configuration is applied before getInputStream, which is where the connection is
		// actually opened and the settings take effect.
		httpConfig.configure(conn);
		return conn.getInputStream();
	}

}
