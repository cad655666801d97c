/*
 * An immutable pair of a cover art location and its height and width, held as BigDecimal. The
 * static remote factories either take the dimensions as given or measure them by reading the
 * image. Equality and hashing use the location only, so two infos for the same location but
 * different sizes are equal. Serialization goes through a proxy whose setters each return a new
 * copy.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.util.Option;
import com.talvolor.util.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class ImmutableImageInfo implements ImageInfo, Serializable {
    private static final Logger LOG = Logger.getLogger(ImmutableImageInfo.class);
    private final CoverArtLocation location;
    private final BigDecimal height;
    private final BigDecimal width;

    public ImmutableImageInfo(CoverArtLocation url, BigDecimal height, BigDecimal width) {
        this.location = url;
        this.height = height;
        this.width = width;
    }

    private Object writeReplace() throws ObjectStreamException {
        // Builds the proxy by chaining from the all-null create(). Each call returns a new proxy,
        // so the result carries all three fields.
        return ImmutableImageInfoSerialisationProxy.create().location(location).height(height).width(width);
    }

    private static final class ImmutableImageInfoSerialisationProxy implements Serializable {

        private final CoverArtLocation location;
        private final BigDecimal height;
        private final BigDecimal width;

        public ImmutableImageInfoSerialisationProxy(CoverArtLocation url, BigDecimal height, BigDecimal width) {
            this.location = url;
            this.height = height;
            this.width = width;
        }

        public ImmutableImageInfoSerialisationProxy width(BigDecimal newWidth) {
            return new ImmutableImageInfoSerialisationProxy(location, height, newWidth);
        }

        public ImmutableImageInfoSerialisationProxy height(BigDecimal newHeight) {
            return new ImmutableImageInfoSerialisationProxy(location, newHeight, width);
        }

        public ImmutableImageInfoSerialisationProxy location(CoverArtLocation newLocation) {
            return new ImmutableImageInfoSerialisationProxy(newLocation, height, width);
        }

        public static ImmutableImageInfoSerialisationProxy create() {
            return new ImmutableImageInfoSerialisationProxy(null, null, null);
        }

        /**
         * Deserialization rebuilds the real ImmutableImageInfo from the proxy's three fields.
         */
        private Object readResolve() throws ObjectStreamException {
            return new ImmutableImageInfo(this.location, this.height, this.width);
        }
    }

    @Override
    public BigDecimal getHeight() {
        return height;
    }

    @Override
    public CoverArtLocation getLocation() {
        return location;
    }

    @Override
    public BigDecimal getWidth() {
        return width;
    }

    public static ImageInfo remote(String url, double height, double width, HttpClientConfiguration httpConfig) {

        // Converts the string and then delegates to the URL overload.
        return remote(UrlUtils.createQuietly(url), height, width, httpConfig);
    }

    /**
     * Creates image info with the given dimensions; these are not checked
     * against the image itself.
     *
     * @param url
     * @param height
     * @param width
     * @param httpConfig
     * @return
     */
    public static ImageInfo remote(URL url, double height, double width, HttpClientConfiguration httpConfig) {
        return remote(CoverArtLocations.createCacheing(url, httpConfig), height, width);
    }

    /**
     * Reads the image through loc.getInput and measures it, so the cost grows with the image size.
     * Missing dimensions and read failures both become IllegalArgumentException. The
     * IllegalArgumentException thrown inside the try is not caught by the IOException handler.
     */
    public static ImageInfo remote(CoverArtLocation loc) {

        InputStream input = null;
        try {
            input = loc.getInput();
            Option<CoverArtDimension> dimensionsOf = CoverArtUtils.dimensionsOf(input);
            if (!dimensionsOf.populated()) {
                throw new IllegalArgumentException("Couldn't create " + ImageInfo.class.getSimpleName()
                        + " because couldn't work out the dimensions of " + loc.getIdentifier());
            }

            CoverArtDimension dimensions = dimensionsOf.get();

            return new ImmutableImageInfo(loc, new BigDecimal(dimensions.getHeight()),
                    new BigDecimal(dimensions.getWidth()));

        } catch (IOException e) {
            String msg = "Failed to open input stream to " + loc.getIdentifier().toString() + " to assess dimensions";
            LOG.warn(msg);
            throw new IllegalArgumentException(msg, e);
        } finally {
            // The stream is always closed if it was opened. A failure to close is only logged, so
            // it never hides the result or the original exception.
            try {
                if (null != input)
                    input.close();

            } catch (IOException e) {
                LOG.warn("Failed to close input stream to " + loc.getIdentifier().toString());
            }
        }
    }

    public static ImageInfo remote(CoverArtLocation loc, double height, double width) {
        // new BigDecimal(double) keeps the exact binary value. 300.0 becomes 300, but 0.1 becomes
        // a long decimal expansion.
        return new ImmutableImageInfo(loc, new BigDecimal(height), new BigDecimal(width));
    }

    @Override
    public String toString() {
        // Width comes first. Example: height 300 and width 500 print as "<location> (500 x 300)".
        return location.toString() + " (" + width.toPlainString() + " x " + height.toPlainString() + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImmutableImageInfo)) {
            return false;
        }
        ImmutableImageInfo compare = (ImmutableImageInfo) obj;
        // Only the location is compared, and hashCode matches this.
        return new EqualsBuilder().append(location, compare.location).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(location).toHashCode();
    }
}
