/*
 * Assessment for art that was found at a known location, carrying sub-assessments that support the
 * finding. It is compliant only when every child is, since its own part always holds. getArt
 * reports the location with the dimension of the first sized child, or -1 for both sides when
 * there is none. The description is the path, followed by the reasons from non-compliant children
 * when any fail.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;

import java.awt.geom.Dimension2D;
import java.math.BigDecimal;

/**
 * Defines a tree of assessments 'supporting' this compliance level.
 */
public abstract class CompliantHasArtCoverArtAssessment extends CompliantAggregatedCoverArtAssessment{
    private final CoverArtLocation location;

    public CompliantHasArtCoverArtAssessment(CoverArtLocation location, CoverArtAssessment... childAssessments) {
        super(childAssessments);
        this.location = location;
    }



    protected static class CompliantHasArtCoverArtAssessmentSerialisationProxy extends AbstractAggregatedCoverArtAssessmentSerialisationProxy {
        protected final CoverArtLocation location;

        public CompliantHasArtCoverArtAssessmentSerialisationProxy(CoverArtAssessment[] children, CoverArtLocation location) {
            super(children);
            this.location = location;
        }
    }

    /**
     * Every subclass reports art as present, whatever its children say.
     */
    public boolean hasArt() {
        return true;
    }

    protected CoverArtLocation getCoverArtLocation(){
        return location;
    }

    public ImageInfo getArt(){
        final Dimension2D currentSize = findCurrentSize();
        if(currentSize!=null){
            // The height goes in before the width; a child sized 500 wide by 300 high gives 300
            // then 500.
            return new ImmutableImageInfo(location, BigDecimal.valueOf(currentSize.getHeight()), BigDecimal.valueOf(currentSize.getWidth()));
        }
        // -1 marks a size that no child measured.
        return new ImmutableImageInfo(location, BigDecimal.valueOf(-1L), BigDecimal.valueOf(-1L));
    }

    private Dimension2D findCurrentSize() {
        // Takes the first sized child in array order; any later sized children are ignored.
        for(CoverArtAssessment child: getChildren()){
            if(child instanceof HasSizeCoverArtAssessment){
                HasSizeCoverArtAssessment sizeAssessment = (HasSizeCoverArtAssessment) child;
                return sizeAssessment.getDimension();
            }
        }
        return null;
    }

    @Override
    public String getDescription(){
        final String filePath = location.getIdentifier().getPath();
        // String.valueOf prints a null path as "null"; a failure reads like "/a/cover.jpg is
        // uncompliant because " followed by the reasons.
        return isCompliant()?filePath:(new StringBuilder(String.valueOf(filePath)).append(" is uncompliant because ").append(getUncompliantDetail()).toString());
    }
}
