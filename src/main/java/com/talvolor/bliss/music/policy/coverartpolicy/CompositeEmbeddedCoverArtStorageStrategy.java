/*
 * Lazy cover-art save strategy whose aggregate assessment is a CompositeEmbeddedCoverArtAssessment
 * built from the child assessments.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompositeEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;

import java.util.Collection;

class CompositeEmbeddedCoverArtStorageStrategy extends LazyCoverArtSaveStrategy {

    public CompositeEmbeddedCoverArtStorageStrategy(CoverArtSaveStrategyFactory strategyFactory, Album album) {
        super(strategyFactory, album);
    }

    @Override
    protected CoverArtAssessment createAggregatedCoverArtAssessmentWithChildAssessments(final Album album, Collection<CoverArtAssessment> childAssessments, final Platform platform) {
        return new CompositeEmbeddedCoverArtAssessment(childAssessments);
    }
}
