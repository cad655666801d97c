/*
 * Installs cover art from a location, reporting each outcome into the supplied results.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

public interface StorageStrategyInstaller {
	void install(CoverArtLocation location, CoverArtStorageStrategyResults results);
}
