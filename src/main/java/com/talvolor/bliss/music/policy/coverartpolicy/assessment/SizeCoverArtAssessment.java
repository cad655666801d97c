package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Base class for assessments of the image dimensions of cover art.
 */
public abstract class SizeCoverArtAssessment extends DefaultCoverArtAssessment {

    /**
     * Visitors receive size assessments; subclasses inherit this.
     */
    @Override
    public void accept(final AssessmentVisitor assessmentVisitor) {
        assessmentVisitor.visit(this);
    }
}
