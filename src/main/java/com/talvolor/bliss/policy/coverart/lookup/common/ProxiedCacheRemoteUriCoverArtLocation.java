/*
 * Routes the cached http download through a given java.net.Proxy. It does this by overriding
 * openConnection, which the inherited download calls before applying the HTTP configuration and
 * opening the stream. The proxy survives serialisation as its type and address.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class ProxiedCacheRemoteUriCoverArtLocation extends HttpCacheRemoteUriCoverArtLocation {


    /**
     * Passed unchanged to URL.openConnection, which throws IllegalArgumentException for null;
     * Proxy.NO_PROXY gives a direct connection.
     */
    private final Proxy proxy;

    public ProxiedCacheRemoteUriCoverArtLocation(final URI url, final Proxy proxy, final HttpClientConfiguration httpConfig) {
        super(url, httpConfig);
        this.proxy = proxy;
    }


    private Object writeReplace() throws ObjectStreamException {
        return new ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy(url, proxy, httpConfig);
    }

    private static final class ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy
            extends CacheRemoteUrlCoverArtLocationSerialisationProxy {

        private final Proxy.Type proxyType;
        private final SocketAddress proxyAddress;

        public ProxiedCacheRemoteUrlCoverArtLocationSerialisationProxy(final URI url, final Proxy proxy, final HttpClientConfiguration httpConfig) {
            super(url, httpConfig);
            // The proxy is kept as its type and address rather than as a Proxy object, and a null
            // proxy stays null both ways.
            this.proxyType = proxy == null ? null : proxy.type();
            this.proxyAddress = proxy == null ? null : proxy.address();
        }

        private Object readResolve() throws ObjectStreamException {
            // DIRECT maps back to Proxy.NO_PROXY because the Proxy constructor rejects the DIRECT
            // type; other types are rebuilt from the saved address.
            final Proxy proxy = proxyType == null ? null
                    : proxyType == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy(proxyType, proxyAddress);
            return new ProxiedCacheRemoteUriCoverArtLocation(url, proxy, httpConfig);
        }
    }

    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
         return url.openConnection(proxy);
    }
}
