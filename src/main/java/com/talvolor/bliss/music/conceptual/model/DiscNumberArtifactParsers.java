/*
 * Static factories that return a new disc number parser instance on each call, one for album names
 * and one for tags.
 */
package com.talvolor.bliss.music.conceptual.model;

public class DiscNumberArtifactParsers {

	public static DiscNumberArtitactParser albumNameParser() {
		return new RegexBasedDiscNumberAlbumNameParser();	
	}
	
	public static DiscNumberArtitactParser tagParser() {
		return new RegexBasedDiscNumberTagParser();	
	}

}
