package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Base class for assessments of the image format of cover art.
 */
public abstract class ImageFormatCoverArtAssessment extends DefaultCoverArtAssessment {

    /**
     * Visitors receive image format assessments; subclasses inherit this.
     */
    @Override
    public void accept(final AssessmentVisitor assessmentVisitor) {
        assessmentVisitor.visit(this);
    }
}
