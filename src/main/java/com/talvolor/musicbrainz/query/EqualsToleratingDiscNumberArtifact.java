/*
 * Supplies the XPath string function registered as equals-ignore-disc-number. It compares a
 * candidate title with the album name used for the query after removing disc-number artifacts from
 * the title.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.xml.OneArgBooleanStringFunction;

import javax.xml.namespace.QName;

public class EqualsToleratingDiscNumberArtifact extends OneArgBooleanStringFunction {

	/**
	 * This is the name the function is registered under; LooseAlbumArtistReleaseQuery binds the
	 * same name to TrueXpathFunction instead.
	 */
	public static final QName name = new QName("http://www.elstensoftware.com", "equals-ignore-disc-number");

	private final String albumNameUsedForQuery;

	public EqualsToleratingDiscNumberArtifact(final String albumNameUsedForQuery) {
		this.albumNameUsedForQuery = albumNameUsedForQuery;
	}

	/**
	 * Returns true if the stripped title equals the album name ignoring case, or if MusicTagUtils
	 * reports only a very small difference between them.
	 */
	@Override
	protected Boolean compare(final String possibleTitle) {
		final String titleStrippedOfDiskNumberArtifacts = MusicTagUtils.stripDiskNumberArtifacts(possibleTitle);
		return titleStrippedOfDiskNumberArtifacts.equalsIgnoreCase(albumNameUsedForQuery) ||
		MusicTagUtils.verySmallDifference(titleStrippedOfDiskNumberArtifacts, albumNameUsedForQuery);
	}

}
