/*
 * Builds artwork from a cover-art location with a null description and the fixed type code 0x03,
 * with or without an image format. The URL factories first turn the URL into a location through
 * CoverArtLocations.create with the given HTTP configuration, then call the matching location
 * factory. Only the constructor without a format declares IOException, and it is private, so
 * outside code reaches it through fromCoverArtLocation.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.util.ImageFormat;

import java.io.IOException;
import java.net.URL;

public class ImmutableFrontCoverArtwork extends DefaultArtwork {

	private ImmutableFrontCoverArtwork(final String description, final CoverArtLocation locationForSavedCoverArt) throws IOException {
		super(description, 0x03, locationForSavedCoverArt);
	}
	public ImmutableFrontCoverArtwork(final String description, final CoverArtLocation locationForSavedCoverArt, final ImageFormat imageFormat) {
		super(description, 0x03, locationForSavedCoverArt, imageFormat);
	}

	public static Artwork fromCoverArtLocation(final CoverArtLocation locationForSavedCoverArt) throws IOException {
		// Without a format, the choice of format is left to the DefaultArtwork constructor that
		// takes none.
		return new ImmutableFrontCoverArtwork(null, locationForSavedCoverArt);
	}

	public static Artwork fromCoverArtLocation(CoverArtLocation locationForSavedCoverArt, ImageFormat imgFormat) throws IOException {
		return new ImmutableFrontCoverArtwork(null, locationForSavedCoverArt, imgFormat);
	}

	public static Artwork fromUrl(final URL locationForSavedCoverArt, HttpClientConfiguration httpConfig) throws IOException {
		// Each call creates a new location for the URL; nothing is fetched here.
		return fromCoverArtLocation(CoverArtLocations.create(locationForSavedCoverArt, httpConfig));
	}

	public static Artwork fromUrl(final URL locationForSavedCoverArt, final ImageFormat imgFormat, HttpClientConfiguration httpConfig) throws IOException {
		return fromCoverArtLocation(CoverArtLocations.create(locationForSavedCoverArt, httpConfig), imgFormat);
	}

}
