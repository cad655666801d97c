/*
 * Describes one piece of cover art stored at a CoverArtLocation, as the storage layer's Artwork.
 * It caches the location's identifier as the source and fixes the description, picture type and
 * image format at construction. Image bytes are not held: each openInputStream call asks the
 * location for a new stream through a supplier. The size is measured by CoverArtUtils from the
 * source and that same supplier. The art is always reported as not linked and without an image
 * URL.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class DefaultArtwork implements Artwork
{
    public static final Logger LOG = Logger.getLogger(DefaultArtwork.class);
    
    private final String description;
    /**
     * Opens a fresh stream from the location on every get(); callers own and must close each
     * stream they receive.
     */
    private final Supplier<? extends InputStream> input;
    private final URI source;
    private final int pictureType;
    private final ImageFormat imageFormat;
    private final CoverArtLocation coverArtLocation;

    /**
     * Reads the image format from the location immediately, so this constructor can fail with
     * IllegalStateException if the location cannot be read.
     */
    public DefaultArtwork(String description, int pictureType, final CoverArtLocation locationForSavedCoverArt)
    {
        this(description, pictureType, locationForSavedCoverArt, imageType(locationForSavedCoverArt));
    }

    private static ImageFormat imageType(CoverArtLocation locationForSavedCoverArt)
    {
        try {
            return locationForSavedCoverArt.imageFormat();
        } catch (IOException e) {
            // Rethrows as unchecked so the helper can be called inside the this(...) constructor
            // call, naming the location's identifier in the message.
            throw new IllegalStateException("Failed to open " + InputStream.class.getSimpleName() + " to " + locationForSavedCoverArt.getIdentifier(), e);
        }
    }

    public DefaultArtwork(String description, int pictureType, final CoverArtLocation locationForSavedCoverArt, ImageFormat imageFormat)
    {
        this.coverArtLocation = locationForSavedCoverArt;
        this.pictureType = pictureType;
        // A null description becomes "cover art"; any other value, including an empty string, is
        // kept as given.
        this.description = (description != null) ? description : "cover art";
        this.imageFormat = imageFormat;
        this.source = locationForSavedCoverArt.getIdentifier();
        this.input = new Supplier<InputStream>()
        {
            @Override
            public InputStream get()
            {
                try
                {
                    return locationForSavedCoverArt.getInput();
                }
                catch (IOException e)
                {
                    // IOException cannot pass through Supplier.get, so it is wrapped; the failure
                    // shows up at openInputStream time, not at construction.
                    throw new IllegalStateException("Failed to open " + InputStream.class.getSimpleName() + " to " + locationForSavedCoverArt.getIdentifier(), e);
                }
            }
        };
    }

    @Override
    public URI getSource()
    {
        return source;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public InputStream openInputStream()
    {
        return input.get();
    }

    @Override
    public int getPictureType()
    {
        return pictureType;
    }

    @Override
    public String getImageUrl()
    {
        return null;
    }

    @Override
    public boolean isLinked()
    {
        return false;
    }

    @Override
    public long getSizeBytes(HttpClientConfiguration httpConfig) throws CoverArtException
    {
        // Size is computed on each call rather than cached, and may open a stream through the
        // supplier.
        return CoverArtUtils.getSizeInBytes(httpConfig, source, input);
    }

    @Override
    public ImageFormat getImageFormat()
    {
        return imageFormat;
    }

    @Override
    public CoverArtLocation getCoverArtLocation()
    {
        return coverArtLocation;
    }

    @Override
    public String getMimeType()
    {
        return imageFormat.getMimeType();
    }
    
    @Override
    public String toString() {
        // Only the source URI is included, so two artworks with the same source print alike.
        return new ToStringBuilder(this).append("source", this.getSource()).toString();
    }

}
