/*
 * Gives a storage strategy the album and its current cover-art location.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;

public interface StorageStrategyContext {
	CoverArtLocation getCurrentCoverArt();
	Album getAlbum();
}
