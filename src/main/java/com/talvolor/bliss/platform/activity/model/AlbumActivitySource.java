/*
 * Identifies an album as an activity source by its name and a single artist-name string, held
 * together in an AlbumArtistPair. The artist string comes from Artists.artistIterableName over all
 * of the album's artists. Its type is the singleton AlbumActivitySourceType, whose equality and
 * ordering come from ClassBasedActivitySourceType.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

public class AlbumActivitySource implements ActivitySource, Serializable {
	
	private final AlbumArtistPair albumId;

	/**
	 * Private, so the static factory of is the only way to create an instance.
	 */
	private AlbumActivitySource(String albumName, String artistName) {
		this.albumId = new AlbumArtistPair(albumName, artistName);		
	}
	
	public static AlbumActivitySource of(Album element) {
		return new AlbumActivitySource(element.getName(), Artists.artistIterableName(element.getArtists()));
	}
	
	public String getAlbumName() {
		return albumId.getAlbumName();
	}
	
	public String getArtistName() {
		return albumId.getArtistName();
	}
	
	/**
	 * The private constructor means INSTANCE is the only instance this class creates.
	 */
	public static final class AlbumActivitySourceType extends ClassBasedActivitySourceType {
		@SuppressWarnings("unused")
		public static final ActivitySourceType INSTANCE = new AlbumActivitySourceType();
		
		private AlbumActivitySourceType() {			
		}
	}
	
	@Override
	public ActivitySourceType getType() {
		return AlbumActivitySourceType.INSTANCE;
	}
}
