package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

/**
 * Adds a presence check for art and access to its image info.
 */
public interface StorageCoverArtAssessment extends CoverArtAssessment {
	boolean hasArt();

	ImageInfo getArt();
}
