/*
 * Lets callers ask whether an assessment holds artwork and fetch it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

public interface StorageCoverArtAssessment extends CoverArtAssessment {
	
	boolean hasArt();
	ImageInfo getArt();

}
