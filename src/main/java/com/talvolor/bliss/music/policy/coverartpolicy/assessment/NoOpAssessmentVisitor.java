/*
 * Visitor whose visit methods all ignore the assessment they receive, and whose reset does
 * nothing. createCompliance returns the shared NullAlbumCoverArtCompliance for any platform. A
 * subclass can override only the visits it needs and inherit empty bodies for the rest.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.NullAlbumCoverArtCompliance;
import com.talvolor.bliss.platform.model.Platform;

public class NoOpAssessmentVisitor implements AssessmentVisitor {
	@Override
	public void visit(final AlbumCoverArtAssessment albumLevelAssessment) {

	}

	@Override
	public void visit(final FileCoverArtAssessment compliantFile) {

	}

	@Override
	public void visit(final EmbeddedCoverArtAssessment compliantEmbedded) {

	}

	@Override
	public void visit(final SizeCoverArtAssessment sizeAssessment) {

	}

	@Override
	public AlbumCoverArtCompliance createCompliance(final Platform platform) {
		// The platform argument is ignored, and the same instance is returned every time.
		return NullAlbumCoverArtCompliance.INSTANCE;
	}

	@Override
	public void reset() {

	}

	@Override
	public void visit(final DataSizeCoverArtAssessment dataSizeAssessment) {

	}

	@Override
	public void visit(final CouldntReadCoverArtAssessment corruptedCoverArtAssessment) {

	}

	@Override
	public void visit(final MissingArtCoverArtAssessment missingArtCoverArtAssessment) {

	}

	@Override
	public void visit(final ImageFormatCoverArtAssessment imageFormatCoverArtAssessment) {

	}
}
