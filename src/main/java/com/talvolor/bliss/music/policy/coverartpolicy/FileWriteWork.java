package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

/**
 * Work that saves cover art to a file, reporting the outcome to the results.
 */
public interface FileWriteWork {

	void run(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results);
}
