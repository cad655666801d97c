package com.talvolor.bliss.model;

import com.talvolor.util.ImageFormat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Represents the location of a song cover art.
 */
public interface CoverArtLocation {

    /**
     * Get an input stream to the cover art file.
     */
    InputStream getInput() throws IOException;

    /**
     * Get the image mime type.
     */
    String getMimeType() throws IOException ;

    /**
     * Get the ID for the cover art.
     */
    URI getIdentifier();

    /**
     * Return true if the cover art is embedded, otherwise false.
     */
    boolean isEmbedded();

    /**
     * Return true if the cover art exists, otherwise false.
     */
    boolean exists();

    /**
     * Get the image format for the cover art.
     */
    ImageFormat imageFormat() throws IOException;

    /**
     * Get the size in bytes.
     */
    long getSizeInBytes() throws IOException;

    /**
     * Get the width in pixels.
     */
    int getWidth() throws IOException;

    /**
     * Get image height in pixels.
     */
    int getHeight() throws IOException;
}
