/*
 * Records that cover art embedded in a track uses a MIME type that should not be used for artwork.
 * The assessment always reports that art is present and that it is not compliant. It gets its
 * dimensions from the wrapped size assessment when that assessment has them, and otherwise reports
 * -1 for both. The single response it offers is a user-assist response built from that image info
 * and the installer. Serialization goes through a proxy that carries the four constructor values
 * and rebuilds the object through the constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;
import com.google.common.collect.Lists;

import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * The user has embedded cover art in a image formatType that should not be used for cover art
 */
public class IncorrectMimetypeForArtworkAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {
	/**
	 * The MIME type found on the embedded art; it only appears in the description text.
	 */
	private final String existingMimeType;
	private final CoverArtLocation location;
	/**
	 * This is read only for its dimensions; any assessment that is not a HasSizeCoverArtAssessment
	 * leaves the size unknown.
	 */
	private final CoverArtAssessment sizeAssessment;
	private final StorageStrategyInstaller installer;

	public IncorrectMimetypeForArtworkAssessment(final String existingMimeType, final CoverArtLocation location,
			CoverArtAssessment sizeAssessment, StorageStrategyInstaller installer) {
		this.existingMimeType = existingMimeType;
		this.location = location;
		this.sizeAssessment = sizeAssessment;
		this.installer = installer;

	}

	/**
	 * Java serialization writes this proxy in place of the assessment, so the proxy's fields are
	 * what is stored and they must be serializable themselves.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new IncorrectMimetypeForArtworkAssessmentSerialisationProxy(existingMimeType, location, sizeAssessment, installer);
	}

	private static final class IncorrectMimetypeForArtworkAssessmentSerialisationProxy implements Serializable {
		private final CoverArtLocation location;
		private final CoverArtAssessment sizeAssessment;
		private final StorageStrategyInstaller installer;
		private final String existingMimeType;

		public IncorrectMimetypeForArtworkAssessmentSerialisationProxy(final String existingMimeType, final CoverArtLocation location,
				final CoverArtAssessment sizeAssessment, final StorageStrategyInstaller installer) {
			this.existingMimeType = existingMimeType;
			this.location = location;
			this.sizeAssessment = sizeAssessment;
			this.installer = installer;
		}

		/**
		 * This rebuilds the assessment through its constructor, so any checks added to the
		 * constructor also run on deserialized copies.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new IncorrectMimetypeForArtworkAssessment(existingMimeType, location, sizeAssessment, installer);
		}
	}

	@Override
	public ImageInfo getArt() {
		final Dimension2D currentSize = findCurrentSize();

		// Height is passed first and width second, so a 500 wide by 300 high image gives
		// (location, 300, 500).
		if (null != currentSize) {
			return new ImmutableImageInfo(location, BigDecimal.valueOf(currentSize.getHeight()), BigDecimal.valueOf(currentSize.getWidth()));
		}

		// -1 for both dimensions marks an unknown size when the size assessment holds no
		// dimensions.
		return new ImmutableImageInfo(location, BigDecimal.valueOf(-1), BigDecimal.valueOf(-1));
	}

	private Dimension2D findCurrentSize() {
		// instanceof is false for null, so a null sizeAssessment also returns null here instead of
		// throwing.
		if (sizeAssessment instanceof HasSizeCoverArtAssessment) {
			final HasSizeCoverArtAssessment hasSizeAssessment = (HasSizeCoverArtAssessment) sizeAssessment;
			return hasSizeAssessment.getDimension();
		}

		return null;
	}

	@Override
	public String getDescription() {
		// For example, with "image/gif" and path "a/b.mp3" the result is: Incorrect MIME type
		// ("image/gif") for embedded art in a/b.mp3.
		return "Incorrect MIME type (\"" + existingMimeType + "\") for embedded art in " + location.getIdentifier().getPath();
	}

	@Override
	public boolean hasArt() {
		return true;
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public Collection<? extends Response> getResponses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig) {
		// The response uses getArt(), so it carries -1 x -1 when the size is unknown.
		return Lists.newArrayList(new UserResponseCoverArtAssist(getArt(), 1.0, installer));
	}

	@Override
	public void accept(final AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public String getSummary() {
		return "Embedded";
	}
}
