/*
 * Stands in where no cover art is found, as FallbackCoverArtLocation does when none of its
 * locations exists. Reading content through getInput or getMimeType throws IOException, while the
 * format, size, width and height queries answer unknown or zero without throwing.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;

/**
 * No cover art: it doesn't exist and has no content.
 */
public final class NullCoverArtLocation implements CoverArtLocation, Serializable {

	public static final NullCoverArtLocation INSTANCE = new NullCoverArtLocation();

	/**
	 * A relative URI, the same for every use.
	 */
	private static final URI IDENTIFIER = URI.create("none");

	private NullCoverArtLocation() {
	}

	/**
	 * Deserialising yields the one shared instance, so only one instance exists even after a round
	 * trip.
	 */
	private Object readResolve() {
		return INSTANCE;
	}

	@Override
	public InputStream getInput() throws IOException {
		throw new IOException("There is no cover art");
	}

	@Override
	public String getMimeType() throws IOException {
		throw new IOException("There is no cover art");
	}

	@Override
	public URI getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isEmbedded() {
		return false;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageFormat imageFormat() {
		return ImageFormat.UNKNOWN;
	}

	@Override
	public long getSizeInBytes() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
