/*
 * Front-cover form of DefaultArtwork: every instance uses picture type 3 and a null description,
 * which becomes "cover art". The static factories accept either a CoverArtLocation or a URL, which
 * CoverArtLocations.create turns into a location using the HTTP configuration. Each comes with or
 * without a known image format; without one, the format is read from the location during
 * construction.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.util.ImageFormat;

import java.io.IOException;
import java.net.URL;

public class ImmutableFrontCoverArtwork extends DefaultArtwork
{
    // picture type 3 is the front cover
    private ImmutableFrontCoverArtwork(String description, final CoverArtLocation locationForSavedCoverArt)
    {
        super(description, 3, locationForSavedCoverArt);
    }
    
    public ImmutableFrontCoverArtwork(String description, CoverArtLocation locationForSavedCoverArt, ImageFormat imageFormat) 
    {
        super(description, 3, locationForSavedCoverArt, imageFormat);
    }

    public static Artwork fromCoverArtLocation(final CoverArtLocation locationForSavedCoverArt) throws IOException
    {
        // With no format given, the inherited constructor reads it from the location, and a read
        // failure surfaces as IllegalStateException rather than the declared IOException.
        return new ImmutableFrontCoverArtwork(null, locationForSavedCoverArt);
    }

    public static Artwork fromCoverArtLocation(final CoverArtLocation locationForSavedCoverArt, ImageFormat imgFormat) throws IOException
    {
        return new ImmutableFrontCoverArtwork(null, locationForSavedCoverArt, imgFormat);
    }
    
    public static Artwork fromUrl(final URL locationForSavedCoverArt, HttpClientConfiguration httpConfig) throws IOException
    {
        // The URL is first turned into a location, then handled like fromCoverArtLocation without
        // a format.
        return fromCoverArtLocation(CoverArtLocations.create(locationForSavedCoverArt, httpConfig));
    }
    public static Artwork fromUrl(final URL locationForSavedCoverArt, ImageFormat imgFormat, HttpClientConfiguration httpConfig) throws IOException
    {
        return fromCoverArtLocation(CoverArtLocations.create(locationForSavedCoverArt, httpConfig), imgFormat);
    }


}
