/*
 * Builds one cover art save strategy per track of the album through the factory, once and only on
 * first need, and hands them to the composite base class. The combined assessment simply wraps the
 * child assessments. The set is published through a volatile field with double-checked locking, so
 * calls after the first return it without locking.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompositeWrapperCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Given an album and a factory for obtaining SaveStrategies for tracks,
 * it lazily establishes the save strategies relevant for each track in the
 * album.
 *
 */
class LazyCoverArtSaveStrategy extends AbstractCompositeSaveStrategy<CoverArtAssessment> {
    
    private static final Logger LOG = Logger.getLogger(LazyCoverArtSaveStrategy.class);
    private final Album album;
    private final CoverArtSaveStrategyFactory factory;

    /**
     * Transient, so after deserialisation it is null and the strategies are rebuilt on next use;
     * volatile, so readers outside the lock see only a fully built set.
     */
    private transient volatile Set<CoverArtStorageStrategy> cachedStorageStrategies;
    
    public LazyCoverArtSaveStrategy(CoverArtSaveStrategyFactory strategyFactory, Album album) {
        this.factory = strategyFactory;
        this.album = album;
    }

    @Override
    protected Set<CoverArtStorageStrategy> getSaveStrategies() {

        if (cachedStorageStrategies != null) {
            return cachedStorageStrategies;
        }

        synchronized (this) {
            // Checked again under the lock because another thread may have built the set while
            // this one was waiting.
            if (cachedStorageStrategies != null) {
                return cachedStorageStrategies;
            }

            // A hash set, so strategies that are equal under equals collapse into one entry.
            Set<CoverArtStorageStrategy> strategies = Sets.newHashSet();

            final Collection<Track> allConceptualTracks = album.getTracks();
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("All conceptual tracks for " + album.getName() + ": " + allConceptualTracks);
            }

            for (Track track : allConceptualTracks) {
                strategies.add(factory.createSaveStrategy(track));
            }

            // publish only once fully populated
            cachedStorageStrategies = strategies;
        }
        
        return cachedStorageStrategies;
        
    }

    @Override
    protected CoverArtAssessment createAggregatedCoverArtAssessmentWithChildAssessments(
        Album album, Collection<CoverArtAssessment> childAssessments) {
        return new CompositeWrapperCoverArtAssessment(childAssessments);
    }
}
