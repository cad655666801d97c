/*
 * Base for file-size assessments; it sends visitors to the visit overload for this type, which
 * subclasses inherit.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Base class for assessments around image filesize
 */
public abstract class DataSizeCoverArtAssessment extends DefaultCoverArtAssessment
{
    public static final String NAME = "Size (KB)";


    @Override
    public void accept(final AssessmentVisitor assessmentVisitor)
    {
        assessmentVisitor.visit(this);
    }
}
