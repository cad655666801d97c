/*
 * Static factories for AlbumMapper.AlbumUpdate values. Each one returns the same private holder,
 * which stores an optional album and an optional error in final fields.
 */
package com.talvolor.bliss.model;

import com.talvolor.util.Option;

import java.io.Serializable;

public class AlbumUpdates {

	/**
	 * Rejects null with IllegalArgumentException, so a populated album option never wraps null.
	 */
	public static AlbumMapper.AlbumUpdate of(Album updatedAlbum) {
		if (null == updatedAlbum) {
			throw new IllegalArgumentException("Null album not allowed");
		}
		return new AlbumUpdateImpl(Option.some(updatedAlbum), Option.<Throwable>none());
	}

	/**
	 * Both options are empty.
	 */
	public static AlbumMapper.AlbumUpdate none() {
		return new AlbumUpdateImpl(Option.<Album>none(), Option.<Throwable>none());
	}

	public static AlbumMapper.AlbumUpdate error(Throwable t) {
		// Wraps t as given, with no null check here; the album option stays empty.
		return new AlbumUpdateImpl(Option.<Album>none(), Option.some(t));
	}
	
	private static class AlbumUpdateImpl implements AlbumMapper.AlbumUpdate, Serializable {

		private final Option<Album> updatedAlbum;
		private final Option<Throwable> error;

		public AlbumUpdateImpl(final Option<Album> updatedAlbum, final Option<Throwable> error) {
			this.updatedAlbum = updatedAlbum;
			this.error = error;
		}

		@Override
		public Option<Album> getLatestAlbum() {
			return this.updatedAlbum;
		}

		@Override
		public Option<Throwable> getErrors() {
			return this.error;
		}

	}
	
}
