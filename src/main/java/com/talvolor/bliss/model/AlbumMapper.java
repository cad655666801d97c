/*
 * Declares the operations that change albums: renaming, retagging artist, year and genre, moving
 * tracks or whole albums between storage nodes, and reacting to node updates and deletions. Each
 * single-album operation returns an AlbumUpdate holding an optional latest album and an optional
 * error. moveAlbum also reports every node movement together with its Execution.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.util.Option;
import com.talvolor.util.Tuple;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface AlbumMapper {

	public AlbumUpdate setAlbumName(Album album, String name)
			throws StorageNodeStoreException;

	public AlbumUpdate setArtistName(Album album, String artistName)
			throws StorageNodeStoreException;

	public AlbumUpdate setAlbumYear(Album album, String year)
			throws StorageNodeStoreException;

	public AlbumUpdate setAlbumGenre(Album album, String genre)
			throws StorageNodeStoreException;

	public AlbumUpdate moveTrack(Album album, Track track, FileSystemAccess from, StorageNode to)
			throws StorageNodeStoreException, IOException;
	
	public MoveAlbumResult moveAlbum(Album album, FileSystemAccess from, List<Tuple<StorageNode, StorageNode>> nodes)
	throws StorageNodeStoreException, IOException;
	
	public AlbumUpdate updated(Collection<? extends StorageNode> updatedNodes);

	public AlbumUpdate deleted(Collection<? extends StorageNode> deletedNodes);

	/**
	 * Handles updated nodes, deleted nodes and moves in one call and returns two album iterables
	 * paired in a Tuple.
	 */
	public Tuple<Iterable<Album>, Iterable<Album>> 
		updateAndDeleteFromTagIndex(
			Collection<? extends StorageNode> updatedNodes, 
			Collection<? extends StorageNode> deletedNodes, 
			Iterable<StorageNodeMovement> moves);
	
	class MovedAlbumResult {
		
		public final Album album;
		/**
		 * Each node movement is paired with the Execution recorded for it.
		 */
		public final List<Tuple<StorageNodeMovement, Execution>> movements;
		public MovedAlbumResult(Album album, List<Tuple<StorageNodeMovement, Execution>> movements) {
			this.album = album;
			this.movements = movements;
		}
		public String toString() {
			return "[" + getClass().getSimpleName() + "] Resulting album: " + album 
					+ ", movements: " + movements;
		}
	}
	
	/**
	 * Bundles the AlbumUpdate from a whole-album move with the per-node movement details.
	 */
	class MoveAlbumResult {
		
		public MoveAlbumResult(
				com.talvolor.bliss.model.AlbumMapper.AlbumUpdate albumUpdate, 
				com.talvolor.bliss.model.AlbumMapper.MovedAlbumResult movements) {
			this.albumUpdate = albumUpdate;
			this.movements = movements;
		}

		public final AlbumUpdate albumUpdate;
		public final MovedAlbumResult movements;

	}
	/**
	 * Outcome of a mapper call; AlbumUpdates supplies factories for the album, empty and error
	 * cases.
	 */
	public interface AlbumUpdate {

		Option<Album> getLatestAlbum();

		Option<Throwable> getErrors();

	}

}
