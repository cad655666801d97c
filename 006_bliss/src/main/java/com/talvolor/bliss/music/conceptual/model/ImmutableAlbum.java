/*
 * Holds an album snapshot whose fields never change after construction; each setter returns a new
 * ImmutableAlbum that copies every field except the one it replaces. Name, artists and tracks live
 * in AbstractEnforceableAlbumSnapshot. Cover art, years, genres, disc numbers and track artists
 * are kept here, with optional values stored as Guava Optionals and exposed as the project's
 * Option. Java serialization goes through a proxy: writeReplace writes
 * ImmutableAlbumSerialisationProxy in place of the album, and the proxy's readResolve rebuilds it
 * through the private constructor.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

class ImmutableAlbum extends AbstractEnforceableAlbumSnapshot implements Serializable {

	private final Optional<CoverArtLocation> coverArt;

	private final Collection<String> years;

	private final Collection<String> genres;

	private final Optional<String> discNumber;

	private final Optional<String> discMaxNumber;

	private final Collection<Artist> trackArtists;
	
	/**
	 * Starts with no cover art and no disc numbers, and with empty years, genres and track
	 * artists.
	 */
	public ImmutableAlbum(final String name, final Iterable<? extends Artist> artists, final ImmutableList<Track> tracks) {
		this(name, artists, tracks, Optional.<CoverArtLocation>absent(), ImmutableList.<String>of(), ImmutableList.<String>of(), Optional.<String>absent(), Optional.<String>absent(), ImmutableList.<Artist>of());
	}

	/**
	 * Stores the given collections without copying them, so a caller that passes a mutable
	 * collection shares it with the album.
	 */
	private ImmutableAlbum(final String name,
			final Iterable<? extends Artist> artists, final ImmutableList<Track> tracks,
			final Optional<CoverArtLocation> coverArt, final Collection<String> years,
			final Collection<String> genres, final Optional<String> discNumber,
			final Optional<String> discMaxNumber, final Collection<Artist> trackArtists) {
		super(name, artists, tracks);
		this.coverArt = coverArt;
		this.years = years;
		this.genres = genres;
		this.discNumber = discNumber;
		this.discMaxNumber = discMaxNumber;
		this.trackArtists = trackArtists;
	}

	/**
	 * Every field, the inherited ones included, goes into the proxy. A field added here must also
	 * be added to the proxy and to its readResolve, or it is lost on deserialization.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ImmutableAlbumSerialisationProxy(getName(), getArtists(), tracks, coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}
	
    /**
     * Rejects a stream that holds an ImmutableAlbum directly instead of the proxy, since
     * writeReplace never writes one.
     */
    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException(ImmutableAlbumSerialisationProxy.class.getSimpleName() + " required");
    }
    
    private static final class ImmutableAlbumSerialisationProxy extends AbstractEnforceableAlbumSnapshotProxySerialisationProxy {

		private final Optional<CoverArtLocation> coverArt;

		private final Collection<String> years;

		private final Collection<String> genres;

		private final Optional<String> discNumber;

		private final Optional<String> discMaxNumber;

		private final Collection<Artist> trackArtists;
    	
		public ImmutableAlbumSerialisationProxy(final String name,
				final Iterable<? extends Artist> artists, final Collection<Track> tracks,
				final Optional<CoverArtLocation> coverArt, final Collection<String> years,
				final Collection<String> genres, final Optional<String> discNumber,
				final Optional<String> discMaxNumber, final Collection<Artist> trackArtists) {
			super(name, artists, tracks);
			this.coverArt = coverArt;
			this.years = years;
			this.genres = genres;
			this.discNumber = discNumber;
			this.discMaxNumber = discMaxNumber;
			this.trackArtists = trackArtists;
		}
		
        private Object readResolve() throws ObjectStreamException {
            // Tracks are copied into an ImmutableList because the private constructor requires
            // one, while the proxy holds a plain Collection.
            return new ImmutableAlbum(name, artists, ImmutableList.copyOf(tracks), coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
        }
    }
    
	@Override
	public Album setCoverArt(final CoverArtLocation savedCoverArt) {
		// Guava's Optional.of rejects null, so this setter cannot clear the cover art.
		return new ImmutableAlbum(getName(), getArtists(), tracks, Optional.of(savedCoverArt), years, genres, discNumber, discMaxNumber, trackArtists);
	}

	@Override
	public CoverArtLocation getCoverArt() {
		// Absent cover art comes back as null.
		return coverArt.orNull();
	}
	
	@Override
	public Collection<String> getYear() {
		return years;
	}

	@Override
	public Collection<String> getGenre() {
		return genres;
	}
    
	public Collection<Artist> getTrackArtists() {
		return trackArtists;
	}
	
	@Override
	public Option<String> getDiscNumber() {
		// Converts the stored Guava Optional to an Option on each call.
		return Options.forGuava(discNumber);
	}
	
	@Override
	public Option<String> getDiscMaxNumber() {
		return Options.forGuava(discMaxNumber);
	}
	
	@Override
	public Album setDiscNumber(final String discNumber) {
		// As with setCoverArt, passing null fails in Optional.of.
		return new ImmutableAlbum(getName(), getArtists(), tracks, coverArt, years, genres, Optional.of(discNumber), discMaxNumber, trackArtists);
	}
	
	@Override
	public Album setDiscMaxNumber(final String discMaxNumber) {
		return new ImmutableAlbum(getName(), getArtists(), tracks, coverArt, years, genres, discNumber, Optional.of(discMaxNumber), trackArtists);
	}
	
	@Override
	public Album setYears(final Collection<String> years) {
		// The given collection is stored as is.
		return new ImmutableAlbum(getName(), getArtists(), tracks, coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}
	
	@Override
	public Album setGenres(final Collection<String> genres) {
		return new ImmutableAlbum(getName(), getArtists(), tracks, coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}

	public Album setName(final String name) {
		return new ImmutableAlbum(name, getArtists(), tracks, coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}
	
	public Album setArtists(final Iterable<? extends Artist> artists) {
		return new ImmutableAlbum(getName(), artists, tracks, coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}
	
	@Override
	public Album setTracks(final Iterable<? extends Track> tracks) {
		// Unlike the other setters, this one copies its argument into an ImmutableList, because
		// the constructor's tracks parameter requires one.
		return new ImmutableAlbum(getName(), getArtists(), ImmutableList.copyOf(tracks), coverArt, years, genres, discNumber, discMaxNumber, trackArtists);
	}
	
}
