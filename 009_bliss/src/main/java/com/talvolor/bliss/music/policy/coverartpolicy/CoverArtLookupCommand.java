/*
 * Callback contract where a lookup command pushes what it finds into the supplied results
 * collector rather than returning it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

public interface CoverArtLookupCommand {

	void lookup(CoverArtLookupResultsCollector installer);

}
