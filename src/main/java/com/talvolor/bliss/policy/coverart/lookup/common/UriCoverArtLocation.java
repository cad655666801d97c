/*
 * A downloading cover art location addressed by a URI, which is turned into a URL when a download
 * needs one. Serialisation goes through a proxy that holds only the URI and the HTTP configuration
 * and rebuilds the location when read.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.base.Throwables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * A cover art image downloaded from a URI; the URI twin of {@link UrlCoverArtLocation}.
 */
public class UriCoverArtLocation extends DownloadingCoverArtLocation implements Serializable {
    protected final URI url;

    public UriCoverArtLocation(URI imageUri, HttpClientConfiguration httpConfig) {
        super(httpConfig);
        this.url = imageUri;
    }

    /**
     * writeReplace makes Java serialisation write the proxy in place of this object.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new UrlCoverArtLocationSerialisationProxy(url, httpConfig);
    }

    protected static class UrlCoverArtLocationSerialisationProxy implements Serializable {
        protected final URI url;
        protected final HttpClientConfiguration httpConfig;

        public UrlCoverArtLocationSerialisationProxy(URI url, HttpClientConfiguration httpConfig) {
            this.url = url;
            this.httpConfig = httpConfig;
        }

        /**
         * readResolve swaps the proxy that was read for a new location built from the same URI and
         * configuration.
         */
        private Object readResolve() throws ObjectStreamException {
            return new UriCoverArtLocation(url, httpConfig);
        }
    }

    @Override
    protected URL asUrl() {
        try {
            return url.toURL();
        } catch (MalformedURLException e) {
            // When no URL handler exists for the URI's scheme, toURL throws MalformedURLException,
            // which is rethrown wrapped in an unchecked exception.
            throw Throwables.propagate(e);
        }
    }
}
