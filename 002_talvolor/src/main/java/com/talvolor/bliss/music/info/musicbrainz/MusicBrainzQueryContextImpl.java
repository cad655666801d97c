/*
 * Records releases already queried, in insertion order, and answers membership using the releases'
 * equals. It exposes their MBIDs as a list view.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.musicbrainz.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class MusicBrainzQueryContextImpl implements MusicBrainzQueryContext {

	private List<Release> queried = Lists.newArrayList();

	public List<String> queriedReleases() {
		// The result is a live view, so it shows releases added later and reads each id on access.
		return Lists.transform(queried, MusicBrainzReleaseFunctions.MBID);
	}

	public void queried(final Release... release) {
		// Null or empty input is ignored; duplicates are kept.
		if (release != null && release.length > 0) {
			queried.addAll(ImmutableList.copyOf(release));
		}
	}

	public boolean hasQueried(final Release release) {
		return queried.contains(release);
	}

}
