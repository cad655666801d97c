/*
 * Package-private base for assessments whose art dimensions break a size rule, always reporting
 * non-compliance. The description joins a source label, the current size text from
 * HasSizeCoverArtAssessment and the target size text supplied by the subclass. The summary is just
 * the current size text.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.awt.geom.Dimension2D;

abstract class MissizedCoverArtAssessment extends HasSizeCoverArtAssessment {

	private final String sourceDescription;

	public MissizedCoverArtAssessment(final String sourceDescription, final Dimension2D currentSize) {
		super(currentSize);
		this.sourceDescription = sourceDescription;
	}

	protected String getSourceDescription() {
		return sourceDescription;
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public String getDescription() {
		return getSourceDescription() + " size is " + super.getDescription() + " but should be " + getTargetSizeDescription();
	}

	protected abstract String getTargetSizeDescription();

	@Override
	public String getSummary() {
		return super.getDescription();
	}
}
