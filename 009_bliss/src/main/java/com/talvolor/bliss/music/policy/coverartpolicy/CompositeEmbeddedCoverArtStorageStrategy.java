/*
 * Storage strategy for embedded cover art that relies on `LazyCoverArtSaveStrategy` for the
 * assessments of its child strategies. It then combines those child assessments into one
 * `CompositeEmbeddedCoverArtAssessment`.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompositeEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;

import java.util.Collection;

class CompositeEmbeddedCoverArtStorageStrategy extends
        LazyCoverArtSaveStrategy {

    public CompositeEmbeddedCoverArtStorageStrategy(
            CoverArtSaveStrategyFactory strategyFactory,
            final Album album) {
        super(strategyFactory, album);
    }

    @Override
    protected CoverArtAssessment createAggregatedCoverArtAssessmentWithChildAssessments(
            final Album album, final Collection<CoverArtAssessment> childAssessments) {
        return new CompositeEmbeddedCoverArtAssessment(childAssessments);
    }
}
