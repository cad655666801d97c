/*
 * Flags embedded artwork whose stored MIME type is wrong, keeping the art location, the existing
 * type and an optional size assessment. getArt turns these into image info with the art's height
 * and width, or -1 for both when no size is known. The offered response passes that image info and
 * the installer to a user-assisted cover-art response. Serialization goes through a private proxy
 * that holds the four constructor values and rebuilds the object with them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;
import com.google.common.collect.Lists;

import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

public class IncorrectMimetypeForArtworkAssessment extends DefaultCoverArtAssessment implements
		EmbeddedCoverArtAssessment, Serializable {

	private final CoverArtLocation location;
	/**
	 * Only a HasSizeCoverArtAssessment supplies a size; any other assessment, or null, leaves the
	 * size unknown.
	 */
	private final CoverArtAssessment sizeAssessment;
	private final StorageStrategyInstaller installer;
	private final String existingMimeType;

	public IncorrectMimetypeForArtworkAssessment(String existingMimeType, CoverArtLocation location,
			CoverArtAssessment sizeAssessment, StorageStrategyInstaller installer) {
		this.existingMimeType = existingMimeType;
		this.location = location;
		this.sizeAssessment = sizeAssessment;
		this.installer = installer;
	}

	/**
	 * Writes a proxy instead of this object, so only the four constructor values reach the stream.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new IncorrectMimetypeForArtworkAssessmentSerialisationProxy(existingMimeType, location, sizeAssessment,
				installer);
	}

	private static final class IncorrectMimetypeForArtworkAssessmentSerialisationProxy implements Serializable {

		private final CoverArtLocation location;
		private final CoverArtAssessment sizeAssessment;
		private final StorageStrategyInstaller installer;
		private final String existingMimeType;

		public IncorrectMimetypeForArtworkAssessmentSerialisationProxy(String existingMimeType,
				CoverArtLocation location, CoverArtAssessment sizeAssessment, StorageStrategyInstaller installer) {
			this.existingMimeType = existingMimeType;
			this.location = location;
			this.sizeAssessment = sizeAssessment;
			this.installer = installer;
		}

		/**
		 * Rebuilds the real assessment from the proxy's values when the stream is read.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new IncorrectMimetypeForArtworkAssessment(existingMimeType, location, sizeAssessment, installer);
		}
	}

	@Override
	public ImageInfo getArt() {
		// Builds new image info on every call; a size of 300 high by 500 wide becomes height 300
		// and width 500, passed height first.
		Dimension2D currentSize = findCurrentSize();
		if (currentSize != null) {
			return new ImmutableImageInfo(location, BigDecimal.valueOf(currentSize.getHeight()), BigDecimal.valueOf(currentSize.getWidth()));
		} else {
			// size unknown
			return new ImmutableImageInfo(location, BigDecimal.valueOf(-1L), BigDecimal.valueOf(-1L));
		}
	}

	private Dimension2D findCurrentSize() {
		// The instanceof check also rejects a null sizeAssessment, so a null field returns null
		// here rather than failing.
		if (sizeAssessment instanceof HasSizeCoverArtAssessment) {
			HasSizeCoverArtAssessment hasSizeAssessment = (HasSizeCoverArtAssessment) sizeAssessment;
			return hasSizeAssessment.getDimension();
		}
		return null;
	}

	@Override
	public String getDescription() {
		// Quotes the existing type, so a value of image/gif gives: Incorrect MIME type
		// ("image/gif") for embedded art in, followed by the location's path.
		return new StringBuilder("Incorrect MIME type (\"").append(existingMimeType).append("\") for embedded art in ")
				.append(location.getIdentifier().getPath()).toString();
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
	public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment,
			HttpClientConfiguration httpConfig) {
		// Calls getArt to build the image info, so the response gets the same size or -1 values
		// described there, along with the fixed weight 1.0 and the stored installer.
		return Lists.newArrayList(new UserResponseCoverArtAssist(getArt(), 1.0, installer));
	}

	@Override
	public void accept(AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public String getSummary() {
		return "Embedded";
	}

}
