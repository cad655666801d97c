/*
 * Gives cover-art results a toString made of their image's location and their score, joined by " :
 * ".
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;

import java.io.Serializable;

abstract class DisplayableCoverArtResult implements CoverArtResult, Serializable  {

	@Override public String toString() {
		return getImageInfo().getLocation() + " : " + getScore();
	}
}
