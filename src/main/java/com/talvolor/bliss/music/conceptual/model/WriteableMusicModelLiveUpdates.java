package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

/**
 * Live updates that the music model itself sends.
 */
public interface WriteableMusicModelLiveUpdates extends MusicModelLiveUpdates {
	void notifyDeleted(Compliancy<Album> compliancy);

	@Override
	void notifyUpdated(Compliancy<Album> compliancy);

	void shutdown();
}
