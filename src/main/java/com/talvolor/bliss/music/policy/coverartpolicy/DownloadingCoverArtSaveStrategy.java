/*
 * Base for cover-art storage strategies whose preparation step does nothing. createContext pairs
 * an album with the save location the subclass computes for it, wrapped in an immutable context.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;

import org.apache.log4j.Logger;

public abstract class DownloadingCoverArtSaveStrategy implements CoverArtStorageStrategy {

	private static final Logger LOG = Logger.getLogger(DownloadingCoverArtSaveStrategy.class);

	@Override
	public void prepareForAssessment() {

	}
	
	public abstract CoverArtLocation getLocationForSavedCoverArt(Album album);
	
	protected StorageStrategyContext createContext(Album album) {
		return new ImmutableStorageStrategyContext(album, getLocationForSavedCoverArt(album));
	}
	
}
