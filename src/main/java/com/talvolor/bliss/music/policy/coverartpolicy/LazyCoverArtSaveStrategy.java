/*
 * A composite save strategy whose child strategies are built on first use, one per track of the
 * album via the factory, and then cached. Later calls return the same cached set. Aggregated
 * assessment simply wraps the child assessments.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompositeWrapperCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Gets storage strategies lazily.
 */
class LazyCoverArtSaveStrategy extends AbstractCompositeSaveStrategy<CoverArtAssessment> {
	private final static Logger LOG = Logger.getLogger(LazyCoverArtSaveStrategy.class);

	/**
	 * Volatile, so the unsynchronized read below sees the set only after it is fully built.
	 * Transient, so it is null after deserialization and gets rebuilt on the next call.
	 */
	private transient volatile Set<CoverArtStorageStrategy> cachedStorageStrategies;

	private final Album album;

	private final CoverArtSaveStrategyFactory factory;

	public LazyCoverArtSaveStrategy(CoverArtSaveStrategyFactory strategyFactory, Album album) {
		this.factory = strategyFactory;
		this.album = album;
	}

	@Override
	protected Set<CoverArtStorageStrategy> getSaveStrategies() {
		if (cachedStorageStrategies != null) {
			return cachedStorageStrategies;
		}

		// Double-checked locking: two threads may both pass the first null check, and the second
		// check inside the lock stops the set from being built twice.
		synchronized (this) {
			// Unlikely to happen but... Doest harm to check again
			if (cachedStorageStrategies != null) {
				return cachedStorageStrategies;
			}

			// A HashSet keeps one strategy per equals/hashCode. If the factory returns equal
			// strategies for several tracks, they collapse into one entry, and an album with no
			// tracks yields an empty set.
			Set<CoverArtStorageStrategy> strategies = Sets.newHashSet();

			Collection<Track> allConceptualTracks = album.getTracks();
			if (LOG.isDebugEnabled())
				LOG.debug("All conceptual tracks for " + album.getName() + ": " + allConceptualTracks);
			for (Track track : allConceptualTracks) {
				strategies.add(factory.createSaveStrategy(track));
			}

			// Only publish the set once it is fully populated
			cachedStorageStrategies = strategies;
		}

		return cachedStorageStrategies;
	}

	@Override
	protected CoverArtAssessment createAggregatedCoverArtAssessmentWithChildAssessments(Album album,
			Collection<CoverArtAssessment> childAssessments, Platform platform) {
		// The album and platform arguments are not used; the result depends only on the child
		// assessments.
		return new CompositeWrapperCoverArtAssessment(childAssessments);
	}
}
