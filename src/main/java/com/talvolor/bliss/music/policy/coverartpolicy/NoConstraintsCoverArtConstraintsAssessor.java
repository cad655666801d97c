/*
 * An assessor that applies no real constraints: any existing art whose dimensions can be read is
 * judged correct size. Failures become assessments rather than exceptions: a read error reported
 * by the image helper gives a couldn't-read assessment for the art's location, and an IOException
 * gives a couldn't-determine-size assessment. Two shared instances cover the generic and size
 * constraint types.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntDetermineSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntReadCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.bliss.policy.coverart.lookup.common.NoConstraintsCoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.NoConstraintsCoverArtSizeConstraints;
import com.google.common.base.Function;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Type specific constraints
 * 
 */
public class NoConstraintsCoverArtConstraintsAssessor<C extends CoverArtConstraints> implements CoverArtConstraintsAssessor<C> {
	private static final Logger LOG = Logger.getLogger(NoConstraintsCoverArtConstraintsAssessor.class);

	/**
	 * Shared instances for the two constraint types, each holding the matching no-constraints
	 * singleton.
	 */
	public static final CoverArtConstraintsAssessor<CoverArtConstraints> GENERIC_CONSTRAINTS = new NoConstraintsCoverArtConstraintsAssessor<CoverArtConstraints>(
			NoConstraintsCoverArtConstraints.INSTANCE);

	public static final CoverArtConstraintsAssessor<CoverArtSizeConstraints> SIZE_CONSTRAINTS = new NoConstraintsCoverArtConstraintsAssessor<CoverArtSizeConstraints>(
			NoConstraintsCoverArtSizeConstraints.INSTANCE);

	/**
	 * Held only so getConstraints can return it; assess does not consult it.
	 */
	private final C constraints;

	public NoConstraintsCoverArtConstraintsAssessor(C constraints) {
		this.constraints = constraints;
	}

	@Override
	@SuppressWarnings("deprecation")
	public CoverArtAssessment assess(final Artwork existingArt, StorageStrategyInstaller installer,
			StorageStrategyContext storageStrategyContext) throws IOException {
		try {
			// The helper takes two callbacks. The first turns a Throwable into a couldn't-read
			// assessment, and the second turns a measured dimension into a correct-size
			// assessment; whichever assessment the helper returns is passed back unchanged.
			return com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.openImageDimensionCheckSize(existingArt, new Function<Throwable, CoverArtAssessment>() {

				public CoverArtAssessment apply(Throwable error) {
					return new CouldntReadCoverArtAssessment(existingArt.getCoverArtLocation(), error);
				}
			}, new Function<CoverArtDimension, CoverArtAssessment>() {

				@Override
				public CoverArtAssessment apply(CoverArtDimension dimension) {
					return new CorrectSizeCoverArtAssessment(dimension);
				}
			});
		} catch (IOException e) {
			String message = "Failed to read " + existingArt + "; will return not compliant";
			LOG.warn(message, e);

			return new CouldntDetermineSizeCoverArtAssessment(true);
		}
	}

	@Override
	public C getConstraints() {
		return constraints;
	}
}
