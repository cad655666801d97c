/*
 * Holds a size assessment's source description and the art's current size, passing the size to its
 * superclass. It is never compliant. The description combines the source, the superclass's
 * description of the current size and a target-size description that subclasses provide. The
 * summary is only the current-size text.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.awt.geom.Dimension2D;

abstract class MissizedCoverArtAssessment extends HasSizeCoverArtAssessment {
	private final String sourceDescription;

	public MissizedCoverArtAssessment(String sourceDescription, Dimension2D currentSize) {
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
		// Produces source + " size is " + current size + " but should be " + target;
		// getTargetSizeDescription is called on each request.
		return new StringBuilder(getSourceDescription()).append(" size is ").append(super.getDescription())
				.append(" but should be ").append(getTargetSizeDescription()).toString();
	}

	protected abstract String getTargetSizeDescription();

	@Override
	public String getSummary() {
		// Drops the source and target, leaving only the superclass description of the current
		// size.
		return super.getDescription();
	}

}
