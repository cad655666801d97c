/*
 * Limits the disk-cached location to http URIs and logs non-200 responses when the download opens
 * its stream. Caching, retries and timeouts are inherited unchanged.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.util.HttpURLConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * Specialised version for http URIs which logs non-OK responses.
 */
public class HttpCacheRemoteUriCoverArtLocation extends CacheRemoteUriCoverArtLocation {

    private static final Logger LOG = Logger.getLogger(HttpCacheRemoteUriCoverArtLocation.class);

    protected HttpCacheRemoteUriCoverArtLocation(final URI imageUrl, final HttpClientConfiguration httpConfig) {
        super(imageUrl, httpConfig);
        // Check this is valid
        if (!imageUrl.getScheme().equalsIgnoreCase("http")) {
            throw new IllegalArgumentException("Can't create a " + getClass().getSimpleName() + " for " + imageUrl);
        }
    }

    private Object writeReplace() throws ObjectStreamException {
        // readResolve rebuilds through the same scheme-checked constructor, so a deserialised
        // instance again holds an http URI and the default timeout.
        return new HttpCacheRemoteUrlCoverArtLocationSerialisationProxy(url, httpConfig);
    }

    protected static class HttpCacheRemoteUrlCoverArtLocationSerialisationProxy extends UriCoverArtLocation.UrlCoverArtLocationSerialisationProxy {

        public HttpCacheRemoteUrlCoverArtLocationSerialisationProxy(final URI url, final HttpClientConfiguration httpConfig) {
            super(url, httpConfig);
        }

        private Object readResolve() throws ObjectStreamException {
            return new HttpCacheRemoteUriCoverArtLocation(url, httpConfig);
        }
    }

    @Override
    protected InputStream openInputStream(URLConnection openConnection) throws IOException {
        HttpURLConnection httpConn = (HttpURLConnection) openConnection;
        // The error is only logged, and the stream is still requested. For 4xx and 5xx codes
        // HttpURLConnection.getInputStream throws an IOException, which then reaches the caller's
        // retry handling.
        if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            LOG.error(HttpURLConnectionUtils.getErrorString(httpConn));
        }
        return openConnection.getInputStream();
    }

}
