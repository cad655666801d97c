package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * An assessment which stores other assessments and is compliant only through its children, it's purely an accumulator.
 */
public class CompositeWrapperCoverArtAssessment extends AbstractAggregatedCoverArtAssessment {




    public CompositeWrapperCoverArtAssessment(Iterable<? extends CoverArtAssessment> childAssessments) {
        super(childAssessments);
    }

    public CompositeWrapperCoverArtAssessment(CoverArtAssessment... childAssessments) {
        super(childAssessments);
    }

    /**
     * Always true, so the result comes only from the children. An empty wrapper is compliant.
     */
    @Override
    protected boolean isCompliantIgnoreChildren() {
        return true;
    }

    


}
