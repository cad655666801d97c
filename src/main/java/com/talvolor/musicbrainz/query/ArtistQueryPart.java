/*
 * Marker type for pieces of an artist search; ArtistQuery joins their toString values.
 */
package com.talvolor.musicbrainz.query;

public interface ArtistQueryPart {

}
