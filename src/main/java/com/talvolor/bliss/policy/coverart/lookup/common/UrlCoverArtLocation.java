/*
 * Cover art location backed by a single URL. Downloading is left to the superclass, configured
 * with the HTTP settings and an optional timeout, and asUrl gives it the stored address.
 * Serialisation goes through a proxy that holds only the URL and the HTTP configuration.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

public class UrlCoverArtLocation extends DownloadingCoverArtLocation implements Serializable {
    protected final URL url;

    public UrlCoverArtLocation(URL imageUrl, HttpClientConfiguration httpConfig) {
        super(httpConfig);
        this.url = imageUrl;
    }

    public UrlCoverArtLocation(URL imageUrl, HttpClientConfiguration httpConfig, long timeout) {
        super(httpConfig, timeout);
        this.url = imageUrl;
    }

    private Object writeReplace() throws ObjectStreamException {
        // The proxy takes the place of this object in the stream, so the serialised form carries
        // url and httpConfig but not the timeout.
        return new UrlCoverArtLocationSerialisationProxy(url, httpConfig);
    }

    protected static class UrlCoverArtLocationSerialisationProxy implements Serializable {
        protected final URL url;
        protected final HttpClientConfiguration httpConfig;

        public UrlCoverArtLocationSerialisationProxy(URL url, HttpClientConfiguration httpConfig) {
            this.url = url;
            this.httpConfig = httpConfig;
        }

        private Object readResolve() throws ObjectStreamException {
            // Rebuilt with the two-argument constructor, so a location created with a timeout
            // comes back without it.
            return new UrlCoverArtLocation(url, httpConfig);
        }
    }

    @Override
    protected URL asUrl() {
        return url;
    }
}
