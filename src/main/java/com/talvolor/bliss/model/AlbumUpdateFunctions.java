/*
 * Holds a Guava function that turns an album update into its latest album, so that a sequence of
 * updates can be flattened into albums.
 */
package com.talvolor.bliss.model;

import com.google.common.base.Function;

public final class AlbumUpdateFunctions {
	private AlbumUpdateFunctions() {
	}

	/**
	 * The latest album of the update, or none.
	 */
	public static final Function<AlbumMapper.AlbumUpdate, Iterable<Album>> LATEST_ALBUMS = new Function<AlbumMapper.AlbumUpdate, Iterable<Album>>() {
		@Override
		public Iterable<Album> apply(AlbumMapper.AlbumUpdate update) {
			return update.getLatestAlbum();
		}
	};
}
