/*
 * Supplies image format, byte size and pixel dimensions for any cover art location, all derived
 * from the stream that the concrete subclass returns from getInput(). Each call to imageFormat or
 * getSizeInBytes opens a fresh stream and closes it before returning. Dimensions are different:
 * the first getWidth or getHeight call decodes them through doOpenDimensions and caches them, and
 * later calls reuse that result. Subclasses can override doOpenDimensions or seed the cache
 * through setDimensions.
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

	/**
	 * Null until the first successful getDimensions call or an explicit setDimensions.
	 */
	private CoverArtDimension dimensions;

	/** {@inheritDoc} */
	@Override
	public ImageFormat imageFormat() throws IOException {
		InputStream input = null;
		try {
			input = getInput();
			// A location with no stream reports UNKNOWN instead of failing.
			return input == null ? ImageFormat.UNKNOWN : ImageFormatRecogniser.recognise(input);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/** {@inheritDoc} */
	@Override
	public long getSizeInBytes() throws IOException {
		InputStream openInputStream = null;
		CountingInputStream countingInputStream = null;
		try {
			openInputStream = getInput();
			if (openInputStream == null) {
				// A missing stream counts as zero bytes.
				return 0;
			}
			countingInputStream = new CountingInputStream(openInputStream);

			byte[] buffer = new byte[1024];
			// The bytes are discarded; read only returns -1 at end of stream, so the loop drains
			// the whole input and the counter holds the total.
			while (countingInputStream.read(buffer) > 0) {}
			return countingInputStream.getByteCount();
		} catch (IOException e) {
			String msg = "Exception while reading length of " + getIdentifier() + ": " + e.getMessage();
			LOG.warn(msg, e);
			// The IOException is logged with its cause, but only its message travels on in the
			// unchecked exception.
			throw new RuntimeException(msg);
		} finally {
			try {
				if (countingInputStream != null) {
					// Closing the counting wrapper also closes the stream it wraps.
					countingInputStream.close();
				}
			} catch (IOException e) {
				LOG.warn("Failed to close input stream to " + getIdentifier(), e);
			}
		}
	}

	public int getWidth() throws IOException {
		// The cast truncates, so a width of 300.7 is reported as 300.
		return (int) getDimensions().getWidth();
	}

	public int getHeight() throws IOException {
		return (int) getDimensions().getHeight();
	}

	/**
	 * Synchronized so concurrent callers wait for a single decode. If doOpenDimensions throws, the
	 * field stays null and the next call tries again.
	 */
	private synchronized CoverArtDimension getDimensions() throws IOException {
		if (dimensions != null) {
			return dimensions;
		}
		setDimensions(doOpenDimensions());
		return dimensions;
	}

	protected CoverArtDimension doOpenDimensions() throws IOException {
		return CoverArtUtils.openImageDimension(ImmutableFrontCoverArtwork.fromCoverArtLocation(this),
				new Function<Throwable, CoverArtDimension>() {

					@Override
					public CoverArtDimension apply(Throwable t) {
						LOG.warn("Failed to open artwork at " + getIdentifier() + " to calculate dimensions", t);
						// Unchecked throwables are rethrown unchanged, and checked ones are
						// wrapped in a RuntimeException.
						throw Throwables.propagate(t);
					}
				}, Functions.<CoverArtDimension>identity());
	}

	protected void setDimensions(CoverArtDimension dims) {
		this.dimensions = dims;
	}
}
