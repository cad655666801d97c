package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.music.info.XmlHttpQuery;

/**
 * Queries with a smaller order run first. The values used come from MusicBrainzQueryOrder.
 */
interface MusicBrainzQuery<T> extends XmlHttpQuery<MusicBrainzQueryContext, T> {

	/**
	 * Order of execution (smaller = executed first)
	 *
	 * @return execution order
	 */
	int getOrder();

}
