/*
 * Sends the http cover-art downloads through a given network proxy by overriding how connections
 * are opened. The proxy is held per instance and is rebuilt from its type and address when the
 * object is deserialised.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * An extension of {@link HttpCacheRemoteUrlCoverArtLocation} which uses a proxy for
 * URL resources
 * 
 */
public class ProxiedCacheRemoteUrlCoverArtLocation extends HttpCacheRemoteUrlCoverArtLocation {
	
	private final Proxy proxy;

	public ProxiedCacheRemoteUrlCoverArtLocation(URL url, Proxy proxy, HttpClientConfiguration httpConfig) {
		super(url, httpConfig);
		this.proxy = proxy;
	}

	private Object writeReplace() throws ObjectStreamException {
		return new ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy(url, proxy, httpConfig);
	}
	
	/**
	 * java.net.Proxy is not serialisable, so the proxy is stored as its type and socket address,
	 * with a null proxy kept as two nulls.
	 */
	private static final class ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy extends CacheRemoteUrlCoverArtLocation.CacheRemoteUrlCoverArtLocationSerialisationProxy {
		private final Proxy.Type proxyType;
		private final SocketAddress proxyAddress;

		public ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy(URL url, Proxy proxy, HttpClientConfiguration httpConfig) {
			super(url, httpConfig);
			this.proxyType = proxy == null ? null : proxy.type();
			this.proxyAddress = proxy == null ? null : proxy.address();
			
		}

		private Object readResolve() throws ObjectStreamException {
			// DIRECT maps to Proxy.NO_PROXY because the Proxy constructor rejects the DIRECT type;
			// the restored object gets the default timeout.
			final Proxy proxy = proxyType == null ? null
					: proxyType == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy(proxyType, proxyAddress);
			return new ProxiedCacheRemoteUrlCoverArtLocation(url, proxy, httpConfig);
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// Passing the proxy routes the connection through it, while NO_PROXY connects directly.
		return url.openConnection(proxy);
	}
}
