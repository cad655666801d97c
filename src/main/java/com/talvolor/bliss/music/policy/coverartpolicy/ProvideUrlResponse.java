package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

/**
 * A generic response which provides a response which can be used to install 
 * cover art from a URL, rather than an actual online provider with known
 * confidence. So, its probability is always 0.0.
 *
 */
public class ProvideUrlResponse extends DefaultResponse implements Serializable {

    /**
     * The only state. It is carried across serialisation by the proxy, not written directly.
     */
    private final StorageStrategyInstaller storageStrategyInstaller;

    public ProvideUrlResponse(StorageStrategyInstaller storageStrategyInstaller) {
        this.storageStrategyInstaller = storageStrategyInstaller;
    }
    
    /**
     * This response has no image of its own, so text is empty and image locations are null.
     */
    @Override
    public String getDescription() {
        return "";
    }
    @Override
    public String getTitle() {
        return "";
    }
    @Override
    public URL getImageLocation() {
        return null;
    }
    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    /**
     * This class is used as a serialisation proxy object so that obtaining
     * state (the fields) is independent of the instantiation process.
     *
     */
    private static final class ProvideUrlResponseSerialisationProxy implements Serializable {

        private final StorageStrategyInstaller storageStrategyInstaller;

        public ProvideUrlResponseSerialisationProxy(StorageStrategyInstaller invoker) {
            this.storageStrategyInstaller = invoker;
        }

        /**
         * Serialisation proxy pattern factory creation method
         */
        public static ProvideUrlResponseSerialisationProxy create() {
            return new ProvideUrlResponseSerialisationProxy(null);
        }

        /**
         * Serialisation proxy pattern mutator
         *
         * @param storageStrategyInstaller
         */
        public ProvideUrlResponseSerialisationProxy invoker(StorageStrategyInstaller storageStrategyInstaller) {
            return new ProvideUrlResponseSerialisationProxy(storageStrategyInstaller);
        }

        private Object readResolve()
                throws ObjectStreamException {
            return new ProvideUrlResponse(storageStrategyInstaller);
        }
    }

    /**
     * Serialisation writes the proxy instead of this object. The proxy's readResolve rebuilds the
     * response through the public constructor.
     */
    private Object writeReplace()
            throws ObjectStreamException {
        return ProvideUrlResponseSerialisationProxy.create().
                invoker(storageStrategyInstaller);
    }

    /**
     * Unlike this placeholder's 0.0, the created response carries probability 1.0. Its image info
     * has no dimensions.
     */
    public Response createExecutableResponse(URL img,
            final HttpClientConfiguration httpConfig) {
        return new UserResponseCoverArtAssist(CoverArtResultUtils.createImageInfoWithNoDimensions(img, httpConfig),
                1.0, storageStrategyInstaller);
    }

    /**
     * Cannot run directly; a runnable response must first be made with createExecutableResponse.
     */
    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) {
        throw new UnsupportedOperationException();
    }

    public double getProbability() {
        return 0.0;
    }
}
