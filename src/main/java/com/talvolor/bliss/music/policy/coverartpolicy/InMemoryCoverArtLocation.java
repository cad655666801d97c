/*
 * Serves cover art held in a byte array as a location, with a random identifier; every read starts
 * afresh from the array.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.common.AbstractCoverArtLocation;
import com.talvolor.util.ImageFormatRecogniser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.RandomStringUtils;

public class InMemoryCoverArtLocation extends AbstractCoverArtLocation {

    private final URI identifier;
    private final byte[] bytes;

    public InMemoryCoverArtLocation(byte[] byteArray) {
        try {
            // Each instance gets eight random alphanumeric characters as its URI's scheme-specific
            // part, so the identifier does not depend on the content. A URI syntax error surfaces
            // as an unchecked exception.
            identifier = new URI("inmemorycoverar",
                    RandomStringUtils.randomAlphanumeric(8), null);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create identifier for "
                    + InMemoryCoverArtLocation.class.getSimpleName(), e);
        }
        // The array is kept by reference, so changing it afterwards changes what this location
        // serves.
        bytes = byteArray;
    }

    public URI getIdentifier() {
        return identifier;
    }

    public InputStream getInput() throws IOException {
        // A new stream per call lets getMimeType and other readers each start at the first byte.
        return new ByteArrayInputStream(bytes);
    }

    public String getMimeType() throws IOException {
        // Format detection reads the bytes again on every call.
        return ImageFormatRecogniser.recognise(getInput()).getMimeType();
    }

    public boolean isEmbedded() {
        return false;
    }

    public boolean exists() {
        // Existence means only that an array was given; an empty array still exists.
        return bytes != null;
    }

    public long getSizeInBytes() throws IOException {
        return bytes.length;
    }

}
