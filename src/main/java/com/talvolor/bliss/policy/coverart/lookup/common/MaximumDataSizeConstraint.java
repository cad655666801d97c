/*
 * Accepts artwork or an image only when its size in bytes is at or below the configured limit. The
 * Artwork check reads the size through getSizeBytes(null) and gives false on CoverArtException;
 * the ImageInfo check asks the image's location for getSizeInBytes and gives false on IOException,
 * so a size that can't be read counts as too large. Serialization writes a proxy that carries only
 * the limit.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.music.policy.EvaluationParameters;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.policy.coverart.lookup.DefaultCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class MaximumDataSizeConstraint extends DefaultCoverArtConstraints implements Serializable {

	private static final Logger LOG = Logger.getLogger(MaximumDataSizeConstraint.class);
	private final long maxBytes;

	public MaximumDataSizeConstraint(final long maxBytes) {
		this.maxBytes = maxBytes;
	}

	private Object writeReplace() throws ObjectStreamException {
		// Only the limit is written; readResolve rebuilds the constraint from it on reading.
		return new MaximumDataSizeConstraintSerialisationProxy(this.maxBytes);
	}

	private static final class MaximumDataSizeConstraintSerialisationProxy implements Serializable {

		private final long maxBytes;

		public MaximumDataSizeConstraintSerialisationProxy(final long maxBytes) {
			this.maxBytes = maxBytes;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MaximumDataSizeConstraint(this.maxBytes);
		}

	}
	@Override
	public boolean complies(final Artwork art) throws IOException {
		try {
			// Only CoverArtException becomes false here; other IOExceptions leave this method,
			// which declares them.
			final long sizeBytes = art.getSizeBytes(null);
			return sizeIsOk(sizeBytes);
		} catch (final CoverArtException e) {
			LOG.error("Failed to read " + art.getImageUrl(), e);
			return false;
		}
	}

	@Override
	public boolean complies(final ImageInfo image, final EvaluationParameters evalParams) {
		try {
			// Only IOException is caught; unchecked exceptions thrown by getSizeInBytes pass
			// through to the caller.
			return sizeIsOk(image.getLocation().getSizeInBytes());
		} catch (final IOException e) {
			LOG.warn("Failed to read " + image.getLocation().getIdentifier() + " for maximum data size constraint so will return false", e);
			return false;
		}
	}

	private boolean sizeIsOk(final long sizeBytes) {
		// The limit is inclusive: with maxBytes 1000, a 1000-byte image passes and a 1001-byte
		// image fails.
		if (sizeBytes <= maxBytes) {
			return true;
		}

		return false;
	}

}
