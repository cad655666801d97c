/*
 * Aggregated assessment for art that exists at a known location; hasArt always returns true.
 * getArt builds an ImageInfo for that location, taking its dimensions from the first child that
 * knows a size. The description is the file path, followed by the reasons from the failing
 * children when the assessment is not compliant.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;

import java.awt.geom.Dimension2D;
import java.math.BigDecimal;

public abstract class CompliantHasArtCoverArtAssessment extends
		CompliantAggregatedCoverArtAssessment {

	private final CoverArtLocation location;

	/**
	 * Proxy base for subclasses that adds the location to the serialized children.
	 */
	protected static class CompliantHasArtCoverArtAssessmentSerialisationProxy extends
			AbstractAggregatedCoverArtAssessment.AbstractAggregatedCoverArtAssessmentSerialisationProxy {

		protected final CoverArtLocation location;

		public CompliantHasArtCoverArtAssessmentSerialisationProxy(
				final CoverArtAssessment[] children,
				final CoverArtLocation location) {
			super(children);
			this.location = location;
		}
	}

	public CompliantHasArtCoverArtAssessment(
			final CoverArtLocation location, final CoverArtAssessment... childAssessments) {
		super(childAssessments);
		this.location = location;
	}

	public boolean hasArt() {
		return true;
	}

	protected CoverArtLocation getCoverArtLocation() {
		return location;
	}

	public ImageInfo getArt() {
		final Dimension2D currentSize = findCurrentSize();
		if (null != currentSize) {
			// The dimensions are converted from double, so a height of 500 becomes the BigDecimal
			// 500.0.
			return new ImmutableImageInfo(location, BigDecimal.valueOf(currentSize.getHeight()), BigDecimal.valueOf(currentSize.getWidth()));
		}
		// With no size child, both dimensions are set to -1.
		return new ImmutableImageInfo(location, BigDecimal.valueOf(-1), BigDecimal.valueOf(-1));
	}

	private Dimension2D findCurrentSize() {
        // The first HasSizeCoverArtAssessment child decides the size; any later ones are ignored.
        for (final CoverArtAssessment child : getChildren()) {
            if (child instanceof HasSizeCoverArtAssessment) {
                final HasSizeCoverArtAssessment sizeAssessment = (HasSizeCoverArtAssessment) child;
                return sizeAssessment.getDimension();
            }
        }
        return null;
	}

	@Override
	public String getDescription() {
        final String filePath = location.getIdentifier().getPath();
        if (isCompliant()) {
			return filePath;
		}
		// For example "/m/cover.jpg is uncompliant because " followed by the distinct descriptions
		// of the failing children, joined with commas.
		return filePath + " is uncompliant because " + getUncompliantDetail();
	}

}
