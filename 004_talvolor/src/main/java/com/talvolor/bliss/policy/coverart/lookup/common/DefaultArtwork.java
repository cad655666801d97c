/*
 * Artwork backed by a cover-art location. The constructor captures the location's identifier as
 * the source, the image format (read from the location when none is given) and a supplier that
 * opens a new input from the location on each openInputStream call. Byte size is read from the
 * location on demand. The artwork reports itself as not linked and has no image URL.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class DefaultArtwork implements Artwork {

    public static final Logger LOG = Logger.getLogger(DefaultArtwork.class);

    private final CoverArtLocation coverArtLocation;
    private final Supplier<? extends InputStream> input;
    private final String description;
    private final int pictureType;
    private final URI source;
    private final ImageFormat imageFormat;

    /**
     * Reads the format from the location before delegating. An IOException from that read
     * propagates and no object is built.
     */
    public DefaultArtwork(
            String description,
            int pictureType,
            CoverArtLocation locationForSavedCoverArt) throws IOException {
        this(description, pictureType, locationForSavedCoverArt,
                imageType(locationForSavedCoverArt));
    }

    private static ImageFormat imageType(CoverArtLocation locationForSavedCoverArt) throws IOException {
        return locationForSavedCoverArt.imageFormat();
    }

    public DefaultArtwork(
            String description,
            int pictureType,
            CoverArtLocation locationForSavedCoverArt,
            ImageFormat imageFormat) {
        coverArtLocation = locationForSavedCoverArt;
        this.pictureType = pictureType;
        // A null description is replaced with the text "cover art".
        this.description = description != null ? description : "cover art";
        this.imageFormat = imageFormat;
        source = locationForSavedCoverArt.getIdentifier();
        // Supplier.get cannot throw checked exceptions, so an IOException from opening the
        // location becomes an IllegalStateException that names the identifier.
        this.input = new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return locationForSavedCoverArt.getInput();
                } catch (IOException e) {
                    throw new IllegalStateException(
                            "Failed to open " + InputStream.class.getSimpleName() + " to "
                                    + locationForSavedCoverArt.getIdentifier(), e);
                }
            }
        };
    }

    @Override
    public URI getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public InputStream openInputStream() {
        return input.get();
    }

    @Override
    public int getPictureType() {
        return pictureType;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    public boolean isLinked() {
        return false;
    }

    @Override
    public long getSizeBytes(HttpClientConfiguration httpConfig) throws CoverArtException {
        try {
            return coverArtLocation.getSizeInBytes();
        } catch (IOException e) {
            throw new CoverArtException("Failed to read image", e);
        }
    }

    public ImageFormat getImageFormat() {
        return this.imageFormat;
    }

    @Override
    public CoverArtLocation getCoverArtLocation() {
        return coverArtLocation;
    }

    /**
     * Delegates to the format, so it needs a non-null format to have been given at construction.
     */
    public String getMimeType() {
        return imageFormat.getMimeType();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("source", getSource())
                .toString();
    }

}
