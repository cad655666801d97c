/*
 * Declares the album model: name, artists, tracks, storage nodes, cover art and tag-derived values
 * such as year, genre and disc data. Setters, addTrack, addedTrack and movedTrack all return an
 * Album, so updates can be chained. Whether they return a new instance or this one is up to each
 * implementation.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;

import java.util.Collection;

public interface Album {

	public String getName();

	public Iterable<? extends Artist> getArtists();

	public Collection<Track> getTracks();

	public Collection<? extends StorageNode> getStorageNodes();

	/**
	 * Takes the cover art location chosen for the album and returns an Album, so it can be chained
	 * with the other setters.
	 */
	public Album setCoverArt(CoverArtLocation mostCommonCoverArt);

	public CoverArtLocation getCoverArt();

	public void executeOnStorageNodes(StorageNodeCommand command);

	public Collection<String> getYear();

	public Collection<String> getGenre();

	public Collection<Artist> getTrackArtists();

	public Iterable<String> getProperties(Tag tag);

	/**
	 * Given a track's old and new storage node, returns the album reflecting that move.
	 */
	public Album movedTrack(StorageNode from, StorageNode to);

	public Album addedTrack(StorageNode trackNode);

	public Option<String> getDiscNumber();

	public Option<String> getDiscMaxNumber();

	public Option<Long> getCdLeadoutTrackOffset();

	public Option<AlbumIdentifier> getIdentifier(AlbumIdentifier.Type type);

	public Album addTrack(Track track);

	public Album setDiscNumber(String number);

	public Album setDiscMaxNumber(String discmax);

	public Album setYears(Collection<String> years);

	public Album setGenres(Collection<String> genres);

	public Album setName(String name);

	public Album setArtists(Iterable<? extends Artist> artists);

	public Album setTracks(Iterable<? extends Track> tracks);

	public Album setStorageNodes(Iterable<? extends StorageNode> updatedNodes);

}
