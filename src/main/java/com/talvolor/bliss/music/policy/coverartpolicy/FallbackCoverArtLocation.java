/*
 * Presents several cover art locations as one, passing every call to whichever location current()
 * picks at that moment. The search runs again on each call, so getMimeType and a later getInput
 * can reach different locations if art appears or vanishes between them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * Cover art from the first of several locations that exists, looked for afresh on each use.
 */
public class FallbackCoverArtLocation implements CoverArtLocation, Serializable {

	private final List<CoverArtLocation> locations;

	public FallbackCoverArtLocation(final Iterable<? extends CoverArtLocation> locations) {
		// Guava's copy keeps the given order and rejects null elements.
		this.locations = ImmutableList.copyOf(locations);
	}

	/**
	 * Checks the locations in list order and returns the first that exists, so earlier entries
	 * win. With none existing, or an empty list, it returns the null location, whose getInput
	 * throws IOException.
	 */
	private CoverArtLocation current() {
		for (final CoverArtLocation location : locations) {
			if (location.exists()) {
				return location;
			}
		}
		return NullCoverArtLocation.INSTANCE;
	}

	@Override
	public InputStream getInput() throws IOException {
		return current().getInput();
	}

	@Override
	public String getMimeType() throws IOException {
		return current().getMimeType();
	}

	@Override
	public URI getIdentifier() {
		return current().getIdentifier();
	}

	@Override
	public boolean isEmbedded() {
		return current().isEmbedded();
	}

	@Override
	public boolean exists() {
		return current().exists();
	}

	@Override
	public ImageFormat imageFormat() throws IOException {
		return current().imageFormat();
	}

	@Override
	public long getSizeInBytes() throws IOException {
		return current().getSizeInBytes();
	}

	@Override
	public int getWidth() throws IOException {
		return current().getWidth();
	}

	@Override
	public int getHeight() throws IOException {
		return current().getHeight();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + locations;
	}
}
