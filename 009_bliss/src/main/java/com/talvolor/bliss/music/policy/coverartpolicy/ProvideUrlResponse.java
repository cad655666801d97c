/*
 * A response that is never executed itself. Given an image URL, createExecutableResponse builds an
 * executable cover art response that installs the image through the held storage strategy
 * installer. Its own accessors return empty strings, null URLs and zero probability. Serialisation
 * goes through a proxy that carries only the installer and rebuilds the response on read.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

/**
 * Response that is not executable itself but creates an executable cover art
 * response for a supplied image URL.
 * 
 */
public class ProvideUrlResponse extends DefaultResponse implements Serializable {

    private final StorageStrategyInstaller storageStrategyInstaller;

    public ProvideUrlResponse(StorageStrategyInstaller storageStrategyInstaller) {
        this.storageStrategyInstaller = storageStrategyInstaller;
    }

    /**
     * create() gives a proxy with no installer, and invoker() returns a new proxy holding this
     * installer; that proxy, not this object, is written to the stream.
     */
    private Object writeReplace() throws ObjectStreamException {
        return ProvideUrlResponseSerialisationProxy.create()
            .invoker(this.storageStrategyInstaller);
    }

    private static final class ProvideUrlResponseSerialisationProxy implements Serializable{

        private final StorageStrategyInstaller storageStrategyInstaller;

        public ProvideUrlResponseSerialisationProxy(StorageStrategyInstaller storageStrategyInstaller) {
            this.storageStrategyInstaller = storageStrategyInstaller;
        }

        public static ProvideUrlResponseSerialisationProxy create() {
            return new ProvideUrlResponseSerialisationProxy(null);
        }

        public ProvideUrlResponseSerialisationProxy invoker(StorageStrategyInstaller storageStrategyInstaller) {
            return new ProvideUrlResponseSerialisationProxy(storageStrategyInstaller);
        }

        /**
         * Rebuilds the response through the public constructor, using the installer read from the
         * stream.
         */
        private Object readResolve() throws ObjectStreamException {
            return new ProvideUrlResponse(this.storageStrategyInstaller);
        }
    }

    public Response createExecutableResponse(URL imageLocation, HttpClientConfiguration httpConfig) {
        // The image info is built without dimensions, and the same installer is passed on so the
        // executable response stores the art through it.
        return new UserResponseCoverArtAssist(
            CoverArtResultUtils.createImageInfoWithNoDimensions(imageLocation, httpConfig),
            1,
            storageStrategyInstaller);            
    }

    @Override
    public Execution execute(Activity activity, Platform platform) {
        // Always throws; an executable response has to be obtained from createExecutableResponse.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public URL getImageLocation() {
        return null;
    }

    @Override
    public double getProbability() {
        return 0.0;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }
}
