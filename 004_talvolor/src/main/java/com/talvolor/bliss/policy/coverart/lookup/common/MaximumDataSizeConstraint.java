/*
 * Accepts artwork or image info whose size in bytes is at most maxBytes, inclusive. Size read
 * failures count as not complying instead of being thrown: CoverArtException for artwork and
 * IOException for image info. Serialization writes a proxy that holds only the limit.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class MaximumDataSizeConstraint extends DefaultCoverArtConstraints implements Serializable {

    private static final Logger LOG = Logger.getLogger(MaximumDataSizeConstraint.class);

    private final long maxBytes;

    public MaximumDataSizeConstraint(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new MaximumDataSizeConstraintSerialisationProxy(maxBytes);
    }

    private static final class MaximumDataSizeConstraintSerialisationProxy implements Serializable {

        private final long maxBytes;

        public MaximumDataSizeConstraintSerialisationProxy(long maxBytes) {
            this.maxBytes = maxBytes;
        }

        private Object readResolve() throws ObjectStreamException {
            return new MaximumDataSizeConstraint(this.maxBytes);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints#complies(com.talvolor.bliss.
     * platform.storage.Artwork)
     */
    @Override
    public boolean complies(Artwork art) throws IOException {

        try {

            // Only CoverArtException is turned into false. Any other IOException from getSizeBytes
            // reaches the caller.
            final long sizeBytes = art.getSizeBytes(null);
            return sizeIsOk(sizeBytes);
        } catch (CoverArtException e) {
            LOG.error("Failed to read " + art.getImageUrl(), e);
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints#complies(com.talvolor.bliss.
     * music.info.ImageInfo)
     */
    @Override
    public boolean complies(ImageInfo image) {

        try {
            // Only IOException is caught. An unchecked exception from getSizeInBytes, such as the
            // 5xx case in DownloadingCoverArtLocation, passes through.
            return sizeIsOk(image.getLocation().getSizeInBytes());
        } catch (IOException e) {
            LOG.warn("Failed to read " + image.getLocation().getIdentifier() + " for maximum data size constraint so will return false", e);
            return false;
        }
    }

    private boolean sizeIsOk(long sizeBytes) {
        // Inclusive: with maxBytes 1048576, a size of 1048576 complies and 1048577 does not.
        return sizeBytes <= maxBytes;
    }

}
