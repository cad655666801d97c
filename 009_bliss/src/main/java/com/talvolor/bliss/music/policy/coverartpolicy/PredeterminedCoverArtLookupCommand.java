/*
 * A lookup command whose outcome is fixed at construction: it installs the given location and
 * offers the stored alternatives as unsure candidates, without searching anywhere.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.collect.Lists;

public class PredeterminedCoverArtLookupCommand implements CoverArtLookupCommand {
	private final CoverArtLocation location;
	private final CoverArtResult[] alternatives;

	public PredeterminedCoverArtLookupCommand(CoverArtLocation location, CoverArtResult... alternatives) {
		this.location = location;
		this.alternatives = alternatives;
	}

	@Override
	public void lookup(CoverArtLookupResultsCollector installer) {
		// Installs first, then reports alternatives; with no varargs passed, the collector
		// receives an empty list.
		installer.install(location);
		// The collector gets a new list copied from the array, so changes it makes to the list
		// leave the stored alternatives untouched.
		installer.unsure(Lists.<CoverArtResult> newArrayList(alternatives));
	}
}
