/*
 * Contract for recording and checking which releases a lookup has already queried.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.music.info.XmlHttpQueryContext;
import com.talvolor.musicbrainz.Release;

import java.util.List;

public interface MusicBrainzQueryContext extends XmlHttpQueryContext {

	List<String> queriedReleases();

	void queried(Release... release);

	boolean hasQueried(final Release release);

}
