/*
 * Immutable builder for albums. Each configuring method returns a new builder with one field
 * changed and leaves the original untouched, so a partly configured builder can be shared and
 * branched. Unset optional fields hold none or absent, and populate copies only the set ones onto
 * the album. buildLazy makes a LazyLoadAlbum backed by a loader over the tracks, while buildEager
 * makes an ImmutableAlbum from a copied track list. The getters for artists, tracks, years and
 * genres return fresh lists.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class AlbumBuilder {

	private final String name;
	private final Iterable<? extends Artist> artists;
	private final Iterable<? extends Track> tracks;
	private final Option<CoverArtLocation> coverArt;
	private final Optional<Collection<String>> years;
	private final Optional<Collection<String>> genres;
	private final Optional<String> discNumber;
	private final Optional<String> discMaxNumber;

	public AlbumBuilder() {
		// Starts with a null name, no artists, no tracks and every optional value unset.
		this(null, ImmutableList.<Artist>of(), ImmutableList.<Track>of(), Option.<CoverArtLocation>none(), Optional.<Collection<String>>absent(),
			Optional.<Collection<String>>absent(), Optional.<String>absent(), Optional.<String>absent());
	}

	private AlbumBuilder(String name, Iterable<? extends Artist> artists, Iterable<? extends Track> tracks,
			Option<CoverArtLocation> coverArt, Optional<Collection<String>> years, Optional<Collection<String>> genres, Optional<String> discNumber, Optional<String> discMaxNumber) {
		this.name = name;
		this.artists = artists;
		this.tracks = tracks;
		this.coverArt = coverArt;
		this.years = years;
		this.genres = genres;
		this.discNumber = discNumber;
		this.discMaxNumber = discMaxNumber;
	}

	public AlbumBuilder name(String name) {
		return new AlbumBuilder(name, artists, tracks, coverArt, years, genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder artist(String artistName) {
		// Replaces the artist list instead of adding to it, so artist("A").artist("B") leaves only
		// B.
		return artists(ImmutableList.<Artist>of(new ArtistImpl(artistName)));
	}

	public AlbumBuilder artists(Iterable<? extends Artist> artists) {
		return new AlbumBuilder(name, artists, tracks, coverArt, years, genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder artist(Artist artist) {
		return artists(ImmutableList.<Artist>of(artist));
	}

	/**
	 * Add the track to the end of the track list
	 *
	 * @param trackName
	 * @param storageNode
	 * @return
	 */
	public AlbumBuilder track(String trackName, StorageNode storageNode) {
		// Copies the current tracks before appending, so the earlier builder keeps its list. For
		// example, a builder with 2 tracks yields a new builder with 3, while the old one still
		// has 2.
		ArrayList<Track> newTracks = Lists.newArrayList(tracks);
		newTracks.add(Tracks.build(trackName, storageNode));

		return new AlbumBuilder(name, artists, newTracks, coverArt, years, genres, discNumber, discMaxNumber);
	}

	/**
	 * Add the track to the end of the track list
	 *
	 * @param track
	 * @return
	 */
	public AlbumBuilder track(Track track) {
		ArrayList<Track> newTracks = Lists.newArrayList(tracks);
		newTracks.add(track);

		return new AlbumBuilder(name, artists, newTracks, coverArt, years, genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder tracks(Iterable<? extends Track> of) {
		// Stores the iterable as given, without copying it.
		return new AlbumBuilder(name, artists, of, coverArt, years, genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder tracksFromStorageNodes(Iterable<? extends StorageNode> of) throws IOException {
		try {
			// Iterables.transform is lazy, so the result is copied here to run the conversion
			// once, now, inside this try block.
			return new AlbumBuilder(name, artists, Lists.newArrayList(Iterables.transform(of, TrackFunctions.FROM_STORAGE_NODE)), coverArt, years, genres, discNumber, discMaxNumber);
		} catch (RuntimeException e) {
			// The conversion can only raise unchecked exceptions, so an IOException reaches here
			// wrapped. It is unwrapped and rethrown as checked, and any other runtime exception is
			// rethrown unchanged.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}

	public AlbumBuilder tracksFromStrings(Iterable<String> of) throws IOException {
		try {
			return new AlbumBuilder(name, artists, Iterables.transform(of, new Function<String, Track>() {
				public Track apply(String trackName) {
					return Tracks.build(trackName);
				}
			}), coverArt, years, genres, discNumber, discMaxNumber);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}

	public AlbumBuilder coverArt(CoverArtLocation coverArt) {
		// Wraps the value as present. Calling this again keeps only the last cover art.
		return new AlbumBuilder(name, artists, tracks, Option.some(coverArt), years, genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder year(Collection<String> year) {
		return new AlbumBuilder(name, artists, tracks, coverArt, Optional.of(year), genres, discNumber, discMaxNumber);
	}

	public AlbumBuilder genre(Collection<String> genres) {
		return new AlbumBuilder(name, artists, tracks, coverArt, years, Optional.of(genres), discNumber, discMaxNumber);
	}

	public AlbumBuilder discNumber(Optional<String> discNumber) {
		// Takes an Optional, so passing absent clears a disc number set earlier.
		return new AlbumBuilder(name, artists, tracks, coverArt, years, genres, discNumber, discMaxNumber);
	}
	public AlbumBuilder discMaxNumber(Optional<String> discMaxNumber) {
		return new AlbumBuilder(name, artists, tracks, coverArt, years, genres, discNumber, discMaxNumber);
	}

	
	
	public Album buildLazy() {
		Album album = new LazyLoadAlbum(name, artists, AlbumLoaders.fromTracks(tracks));
		// Tracks are set on the album only when there are any. With none, the album relies on its
		// loader alone.
		if (!Iterables.isEmpty(tracks)) {
			album = album.setTracks(tracks);
		}
		return populate(album);
	}

	private Album populate(Album album) {
		// Each optional value is applied only when set, so the album keeps its own defaults
		// otherwise. Each setter's returned Album is reassigned and used for the next step.
		if (coverArt.populated()) {
			album = album.setCoverArt(coverArt.get());
		}

		if (discNumber.isPresent()) {
			album = album.setDiscNumber(discNumber.get());
		}
		if (discMaxNumber.isPresent()) {
			album = album.setDiscMaxNumber(discMaxNumber.get());
		}

		if (genres.isPresent()) {
			album = album.setGenres(genres.get());
		}
		if (years.isPresent()) {
			album = album.setYears(years.get());
		}

		return album;
	}

	public Album buildEager() {

		// Copies the tracks into an immutable list for the constructor, then also passes the
		// builder's tracks to setTracks, even when there are none.
		Album album = new ImmutableAlbum(name, artists, ImmutableList.copyOf(tracks));
		album = album.setTracks(tracks);
		return populate(album);
	}

	public String getName() {
		return name;
	}

	public Iterable<? extends Artist> getArtists() {
		return Lists.newArrayList(artists);
	}

	public Iterable<? extends Track> getTracks() {
		return Lists.newArrayList(tracks);
	}

	public Option<CoverArtLocation> getCoverArt() {
		return coverArt;
	}

	public Collection<String> getYears() {
		// Absent years give an empty list. Either way the caller receives a new list, not the
		// stored collection.
		return Lists.newArrayList(years.or(ImmutableList.<String>of()));
	}

	public Collection<String> getGenres() {
		return Lists.newArrayList(genres.or(ImmutableList.<String>of()));
	}

	public Optional<String> getDiscNumber() {
		return discNumber;
	}
	public Optional<String> getDiscMaxNumber() {
		return discMaxNumber;
	}

	

}
