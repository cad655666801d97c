/*
 * Reads image properties of a location from the stream that getInput supplies, opening a new
 * stream for each query and closing it in a finally block. The format is recognised from the
 * stream's bytes, and the byte size comes from reading the stream to its end and counting. Width
 * and height come from dimensions that are read once and then kept in a field; subclasses can
 * preset that field through setDimensions to skip the read. A null stream gives an UNKNOWN format
 * or a size of 0.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.ImageFormatRecogniser;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.log4j.Logger;

public abstract class AbstractCoverArtLocation implements CoverArtLocation {
	
	private static final Logger LOG = Logger.getLogger(AbstractCoverArtLocation.class);
	private CoverArtDimension dimensions;

	@Override
	public ImageFormat imageFormat() throws IOException {
		InputStream input = null;
		try {
			input = getInput();
			// A null stream is answered with UNKNOWN without calling the recogniser.
			return null == input ? ImageFormat.UNKNOWN : ImageFormatRecogniser.recognise(input);
		} finally {
			// closeQuietly accepts null, so this also runs when getInput returned null or threw.
			IOUtils.closeQuietly(input);
		}
	}

	@Override
	public long getSizeInBytes() throws IOException {
		InputStream openInputStream = null;
		CountingInputStream countingInputStream = null;
		try {
			openInputStream = getInput();
			if (null == openInputStream) {
				return 0;
			}
			countingInputStream = new CountingInputStream(openInputStream);
			final byte[] buffer = new byte[1024];
			// The bytes are discarded, since only the count matters; for a 2500-byte image the
			// reads return 1024, 1024 and 452, then -1 ends the loop with a count of 2500.
			while (countingInputStream.read(buffer) > 0) {
			}
			return countingInputStream.getByteCount();
		} finally {
			try {
				if (null != countingInputStream) {
					// Closing the counting wrapper also closes the stream it wraps; it stays null
					// when getInput returned null, so nothing is closed then.
					countingInputStream.close();
				}
			} catch (IOException e) {
				// A failed close is only logged, so a size that was already counted is still
				// returned.
				LOG.warn("Failed to close input stream to " + getIdentifier(), e);
			}
		}
	}

	public int getWidth() throws IOException {
		// The cast truncates any fractional part of the stored dimension.
		return (int) getDimensions().getWidth();
	}

	public int getHeight() throws IOException {
		return (int) getDimensions().getHeight();
	}

	/**
	 * Synchronized so that concurrent first calls do not read the image at the same time; if the
	 * read throws, the field stays null and the next call reads again.
	 */
	private synchronized CoverArtDimension getDimensions() throws IOException {
		if (this.dimensions != null) {
			return this.dimensions;
		} else {
			setDimensions(doOpenDimensions());
			return this.dimensions;
		}
	}

	/**
	 * Attempts to read the dimensions from the artwork file.
	 * 
	 * @return The width and height (dimensions) of this artwork.
	 * @throws IOException
	 *             If the artwork could not be opened to read its dimensions.
	 */
	protected CoverArtDimension doOpenDimensions() throws IOException {
		return CoverArtUtils
				.openImageDimension(
						ImmutableFrontCoverArtwork.fromCoverArtLocation(this),
						new Function<Throwable, CoverArtDimension>() {

							@Override
							public CoverArtDimension apply(Throwable error) {
								// Logs the error with the location's identifier, then rethrows it
								// through Throwables.propagate, which wraps a checked throwable in
								// a RuntimeException; on success the identity function returns the
								// dimension unchanged.
								LOG.warn("Failed to open artwork at "
										+ getIdentifier()
										+ " to calculate dimensions", error);
								throw Throwables.propagate(error);
							}
						},
						Functions.<CoverArtDimension> identity());
	}

	/**
	 * Sets the dimensions.
	 * 
	 * @param dims
	 *            The dimensions of the artwork if already read.
	 */
	protected void setDimensions(CoverArtDimension dims) {
		this.dimensions = dims;
	}
}
