/*
 * Checks whether an artwork's pixel size falls between approximate minimum and maximum bounds and
 * turns the result into an assessment. The bounds come from
 * CommonCoverArtConstraints.approximateSize, built from a minimum and maximum dimension, a
 * percentage leniency and an absolute limit that defaults to 10. assess opens the image through
 * CoverArtUtils and picks one of four outcomes: unreadable, too small, too large or correct size.
 * Serialisation stores only the size constraints, through a proxy that rebuilds the assessor from
 * them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntReadCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooLargeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.TooSmallCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CommonCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.google.common.base.Function;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class ApproximateDimensionsCoverArtConstraintsAssessor extends WrappingCoverArtConstraintsAssessor<CoverArtSizeConstraints> implements Serializable {
	private static final Logger LOG = Logger.getLogger(ApproximateDimensionsCoverArtConstraintsAssessor.class);
	/**
	 * Absolute limit used by the three-argument constructor; it is a byte here and widens to int
	 * when passed on.
	 */
	public final static byte DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT = 10;

	public ApproximateDimensionsCoverArtConstraintsAssessor(Dimension2D minDimension, Dimension2D maxDimension, int percentageLeniency) {
		this(minDimension, maxDimension, percentageLeniency, DEFAULT_LENIENCY_ALLOWABLE_ABSOLUTE_LIMIT);
	}
	public ApproximateDimensionsCoverArtConstraintsAssessor(Dimension2D minDimension, Dimension2D maxDimension, int percentageLeniency, int absoluteLimit) {
		this(CommonCoverArtConstraints.approximateSize(minDimension, maxDimension, percentageLeniency, absoluteLimit));
	}
	/**
	 * Private so readResolve can rebuild from constraints already computed, without running
	 * approximateSize again.
	 */
	private ApproximateDimensionsCoverArtConstraintsAssessor(CoverArtSizeConstraints constraints) {
		super(constraints);
	}
	/**
	 * The cast holds because every constructor path wraps a CoverArtSizeConstraints.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ApproximateDimensionsCoverArtConstraintsSerialisationProxy((CoverArtSizeConstraints)getConstraints());
	}
	private static final class ApproximateDimensionsCoverArtConstraintsSerialisationProxy extends WrappingCoverArtConstraintsAssessorSerializationProxy<CoverArtSizeConstraints> {
		public ApproximateDimensionsCoverArtConstraintsSerialisationProxy(CoverArtSizeConstraints constraints) {
			super(constraints);
		}
		private Object readResolve() throws ObjectStreamException {
			return new ApproximateDimensionsCoverArtConstraintsAssessor(constraints);
		}
	}
	@Override
	public CoverArtAssessment assess(
			final Artwork existingArt,
			final StorageStrategyInstaller installer,
			final StorageStrategyContext storageStrategyContext) throws IOException {
		// The first function handles any failure to read the image, the second the dimensions once
		// they are read.
		return CoverArtUtils.openImageDimensionCheckSize(existingArt, new Function<Throwable, CoverArtAssessment>() {
			@Override
			public CoverArtAssessment apply(Throwable input) {
				// Keeps the art's location together with the cause of the failure.
				return new CouldntReadCoverArtAssessment(
						existingArt.getCoverArtLocation(),
						input);
			}
		}, new Function<CoverArtDimension, CoverArtAssessment>() {
			@Override
			public CoverArtAssessment apply(CoverArtDimension input) {
				// With minimum 100x100 and maximum 200x200, an input of 80x150 gives -1 and a
				// TooSmall assessment, 220x150 gives 1 and a TooLarge one, 150x150 gives 0.
				int result = compareDimensionsTo(input);
				if(result < 0) {
					return new TooSmallCoverArtAssessment(CoverArtUtils.getSourceDescription(existingArt),
							input,
							getConstraints(), installer);
				}
				if(result > 0) {
					return new TooLargeCoverArtAssessment(CoverArtUtils.getSourceDescription(existingArt),
							input, storageStrategyContext,
							getConstraints(), installer);
				}
				return new CorrectSizeCoverArtAssessment(input);
			}
		});
	}

	/**
	 * Compares a dimension to the allowed min and max dimensions.
	 * @param input	the dimensions to compare
	 * @return a negative number if the input is smaller than the allowed constraints; a positive number if the input is larger, or 0 if the input is within the allowed constraints
	 */
	public int compareDimensionsTo(Dimension2D input) {
		// The minimum is checked first, so an image too small one way and too large the other, say
		// 250x50 against those bounds, counts as too small. Either side alone is enough: 150x90
		// gives -1 because its height is under 100.
		if(input.getWidth() < getConstraints().getMinimumAllowable().getWidth() ||
				input.getHeight() < getConstraints().getMinimumAllowable().getHeight()) {
			return -1;
		}
		if(input.getWidth() > getConstraints().getMaximumAllowable().getWidth() ||
				input.getHeight() > getConstraints().getMaximumAllowable().getHeight()) {
			return 1;
		}
		// Bounds are inclusive: exactly 100x100 or 200x200 gives 0.
		return 0;
	}
}
