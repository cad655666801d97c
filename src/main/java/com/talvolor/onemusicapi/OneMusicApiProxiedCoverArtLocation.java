/*
 * Loads an http image through a fixed image proxy endpoint rather than from its own host. The
 * caching fetch comes from the superclass, and only the connection opening is overridden.
 * Serialization swaps in a nested proxy object, which rebuilds the location through the
 * constructor, so the protocol check runs again on read.
 */
package com.talvolor.onemusicapi;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.common.HttpCacheRemoteUrlCoverArtLocation;
import com.talvolor.util.UrlUtils;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.net.URL;
import java.net.URLConnection;

class OneMusicApiProxiedCoverArtLocation extends HttpCacheRemoteUrlCoverArtLocation
{


    protected OneMusicApiProxiedCoverArtLocation(URL imageUrl, HttpClientConfiguration httpConfig) {
        super(imageUrl, httpConfig);
        // Runs after super has stored the URL; the case-insensitive test lets "HTTP" through,
        // while https and other schemes throw.
        if (!imageUrl.getProtocol().equalsIgnoreCase("http")) {
            throw new IllegalArgumentException("Can't create a "+ getClass().getSimpleName()+" for " + imageUrl);
        }
    }


    /**
     * Serialization writes the nested proxy in place of this object, passing on the inherited url
     * and httpConfig fields.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new OneMusicApiProxiedCoverArtLocationSerialisationProxy(url, httpConfig);
    }

    private static final class OneMusicApiProxiedCoverArtLocationSerialisationProxy extends HttpCacheRemoteUrlCoverArtLocationSerialisationProxy {

        public OneMusicApiProxiedCoverArtLocationSerialisationProxy(URL url, HttpClientConfiguration httpConfig) {
            super(url, httpConfig);
        }

        private Object readResolve() throws ObjectStreamException {
            return new OneMusicApiProxiedCoverArtLocation(url, httpConfig);
        }
    }


    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The url argument is never contacted itself: its full text is encoded and appended as the
        // proxy's url query parameter, so characters in it stay inside that one parameter.
        return new URL("http://onemusicapi.elasticbeanstalk.com/20130307/image?url=" + UrlUtils.encodeQuietly(url.toString())).openConnection();
    }
}
