/*
 * Holds reusable Guava functions over albums: their artists, their storage nodes and a display
 * string.
 */
package com.talvolor.bliss.model;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talvolor.bliss.platform.storage.StorageNode;


public final class AlbumFunctions {
	private AlbumFunctions() {
	}

	public static final Function<Album, Iterable<? extends Artist>> ARTISTS = new Function<Album, Iterable<? extends Artist>>() {
		@Override
		public Iterable<? extends Artist> apply(Album album) {
			// Returns the album's own iterable as it is, without copying it.
			return album.getArtists();
		}
	};

	public static final Function<Album, Iterable<StorageNode>> STORAGE_NODES = new Function<Album, Iterable<StorageNode>>() {
		@Override
		public Iterable<StorageNode> apply(Album album) {
			// Copies the nodes into an immutable list, so later changes to the album's nodes don't
			// reach the result; a null node makes copyOf throw.
			return ImmutableList.<StorageNode> copyOf(album.getStorageNodes());
		}
	};

	/**
	 * "name by artists", or the name alone for an album without artists.
	 */
	public static final Function<Album, String> ALBUM_BY_ARTIST_STRING = new Function<Album, String>() {
		@Override
		public String apply(Album album) {
			// The album "X" with artists A and B gives "X by A, B".
			return album.getName()
					+ (Iterables.isEmpty(album.getArtists()) ? "" : " by " + Artists.artistIterableName(album.getArtists()));
		}
	};
}
