/*
 * Base for web cover art lookup strategies: it reports the runtime simple class name as the
 * strategy's name and order zero.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;

public abstract class FindFirstDefiniteFromAllResultsWebCoverArtLookupStrategy implements WebCoverArtLookupStrategy {

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	public byte getOrder() {
		return 0;
	}

}
