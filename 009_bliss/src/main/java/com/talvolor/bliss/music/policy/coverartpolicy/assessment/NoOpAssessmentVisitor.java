/*
 * Implements every AssessmentVisitor method as an empty body, so visiting gathers nothing.
 * Subclasses can override only the cases they need. createCompliance returns the shared
 * NullAlbumCoverArtCompliance instance and reset has no state to clear.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.NullAlbumCoverArtCompliance;

public class NoOpAssessmentVisitor implements AssessmentVisitor {

	@Override
	public void visit(AlbumCoverArtAssessment albumLevelAssessment) {

	}

	@Override
	public void visit(FileCoverArtAssessment compliantFile) {

	}

	@Override
	public void visit(EmbeddedCoverArtAssessment compliantEmbedded) {

	}

	@Override
	public void visit(SizeCoverArtAssessment sizeAssessment) {

	}

	@Override
	public AlbumCoverArtCompliance createCompliance() {
		// Returns the shared null-object compliance rather than null, so callers can use the
		// result directly.
		return NullAlbumCoverArtCompliance.INSTANCE;
	}

	@Override
	public void reset() {

	}

	@Override
	public void visit(DataSizeCoverArtAssessment dataSizeAssessment) {

	}

	@Override
	public void visit(CouldntReadCoverArtAssessment corruptedCoverArtAssessment) {

	}

	@Override
	public void visit(MissingArtCoverArtAssessment missingArtCoverArtAssessment) {
		
	}

}
