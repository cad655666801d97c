/*
 * Builds Album objects through an immutable builder: each setter returns a new AlbumBuilder that
 * carries the previous fields plus one change, so one builder can be branched without changes
 * leaking between branches. A fresh builder has a null name, no artists or tracks, and every
 * optional field absent. buildLazy wraps the tracks in a LazyLoadAlbum fed by a loader made from
 * those tracks, and buildEager makes an ImmutableAlbum from a copy of them. Both then pass through
 * populate, which applies only the optional fields that were set. clone seeds a builder from an
 * existing Album.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.model.impl.ArtistImpl;
import com.talvolor.bliss.model.impl.ImmutableAlbum;
import com.talvolor.bliss.model.impl.LazyLoadAlbum;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class AlbumBuilder {
    private final String name;
    private final Iterable<? extends Artist> artists;
    private final Iterable<? extends Track> tracks;
    /**
     * Optional fields stay absent until set; populate skips absent ones, so the album's own values
     * for them are left alone.
     */
    private final Optional<Collection<String>> years;
    private final Optional<Collection<String>> genres;
    private final Optional<String> discNumber;
    private final Optional<String> discMaxNumber;
    private final Optional<Collection<Artist>> trackArtists;

    public AlbumBuilder() {
        this(null, ImmutableList.<Artist>of(), ImmutableList.<Track>of(), Optional.absent(), Optional.<Collection<String>>absent(), Optional.<String>absent(), Optional.<String>absent(), Optional.<Collection<Artist>>absent());
    }

    private AlbumBuilder(String name, Iterable<? extends Artist> artists, Iterable<? extends Track> tracks, Optional<Collection<String>> years, Optional<Collection<String>> genres, Optional<String> discNumber, Optional<String> discMaxNumber, Optional<Collection<Artist>> trackArtists) {
        this.name = name;
        this.artists = artists;
        this.tracks = tracks;
        this.years = years;
        this.genres = genres;
        this.discNumber = discNumber;
        this.discMaxNumber = discMaxNumber;
        this.trackArtists = trackArtists;
    }

    public AlbumBuilder name(String newName) { return new AlbumBuilder(newName, artists, tracks, years, genres, discNumber, discMaxNumber, trackArtists); }

    public AlbumBuilder artist(String artistName) { return artists(ImmutableList.<Artist>of(new ArtistImpl(artistName))); }

    /**
     * Stores the given iterable itself without copying, as tracks does, so later changes to a
     * mutable iterable show through to this builder.
     */
    public AlbumBuilder artists(Iterable<? extends Artist> artistList) {
        return new AlbumBuilder(name, artistList, tracks, years, genres, discNumber, discMaxNumber, trackArtists);
    }

    public AlbumBuilder artist(Artist artist) { return artists(ImmutableList.of(artist)); }

    public AlbumBuilder track(String track, StorageNode sn) {
        // Copies the current tracks into a new list before appending, so the builder this was
        // called on keeps its old track list.
        ArrayList<Track> newTracks = Lists.newArrayList(this.tracks);
        newTracks.add(Tracks.build(track, sn));
        return new AlbumBuilder(name, artists, newTracks, years, genres, discNumber, discMaxNumber, trackArtists);
    }

    public AlbumBuilder track(Track track) {
        ArrayList<Track> newTracks = Lists.newArrayList(this.tracks);
        newTracks.add(track);
        return new AlbumBuilder( name, artists, newTracks, years, genres, discNumber, discMaxNumber, trackArtists);
    }

    public AlbumBuilder tracks(Iterable<? extends Track> of) {
        return new AlbumBuilder(name, artists, of, years, genres, discNumber, discMaxNumber, trackArtists);
    }

    public AlbumBuilder tracksFromStorageNodes(Iterable<? extends StorageNode> of) throws IOException
    {
        try {
            // Iterables.transform gives a lazy view: TrackFunctions.FROM_STORAGE_NODE runs each
            // time the tracks are iterated, not here.
            return new AlbumBuilder(name, artists, Iterables.transform(of, TrackFunctions.FROM_STORAGE_NODE), years, genres, discNumber, discMaxNumber, trackArtists);
        }
        catch (RuntimeException e) {
            // Unwraps a RuntimeException that carries an IOException, so callers see the checked
            // exception; any other RuntimeException is rethrown unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            throw e;
        }
    }

    public AlbumBuilder tracksFromStrings(String...titles) throws IOException {
        return tracksFromStrings(ImmutableList.copyOf(titles));
    }

    public AlbumBuilder tracksFromStrings(Iterable<String> titles) throws IOException {
        try {
            // Also a lazy view: Tracks.build runs for a title each time the tracks are iterated.
            return new AlbumBuilder(name, artists, Iterables.transform(titles, new Function<String, Track>() {
                @Override
                public Track apply(String title) {
                    return Tracks.build(title);
                }
            }), years, genres, discNumber, discMaxNumber, trackArtists);
        } catch(RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Guava's Optional.of throws NullPointerException on a null collection; pass an empty
     * collection for no years, and the same holds for genre.
     */
    public AlbumBuilder year(Collection<String> year) { return new AlbumBuilder(name, artists, tracks, Optional.of(year), genres, discNumber, discMaxNumber, trackArtists); }

    public AlbumBuilder genre(Collection<String> genres) { return new AlbumBuilder(name, artists, tracks, years, Optional.of(genres), discNumber, discMaxNumber, trackArtists); }

    public AlbumBuilder discNumber(Optional<String> discNumber) { return new AlbumBuilder(name, artists, tracks, years, genres, discNumber, discMaxNumber, trackArtists); }

    public AlbumBuilder discMaxNumber(Optional<String> discMaxNumber) { return new AlbumBuilder(name, artists, tracks, years, genres, discNumber, discMaxNumber, trackArtists); }

    /**
     * Each name becomes its own ArtistImpl, and the result is always present, so even a call with
     * no names replaces any earlier track artists with an empty list.
     */
    public AlbumBuilder trackArtists(String...trackArtists) {
        return new AlbumBuilder(name, artists, tracks, years, genres, discNumber, discMaxNumber, Optional.<Collection<Artist>>fromNullable(
                Arrays.stream(trackArtists).map(ArtistImpl::new).collect(Collectors.toList())));
    }

    public Album buildLazy() {
        Album lazyLoadAlbum = new LazyLoadAlbum(name, artists, AlbumLoaders.fromTracks(tracks));
        // setTracks is called only with a non-empty track list; with none, the album is left as
        // LazyLoadAlbum built it.
        if (!Iterables.isEmpty(tracks)) {
            lazyLoadAlbum = lazyLoadAlbum.setTracks(tracks);
        }
        return populate(lazyLoadAlbum);
    }

    /**
     * Each setter returns an Album that is reassigned, so each call applies to the result of the
     * previous one, in the order disc number, disc max number, genres, years, track artists.
     */
    private Album populate(Album album) {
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
        if (trackArtists.isPresent()) {
            album = album.setTrackArtists(trackArtists.get());
        }
        return album;
    }

    public Album buildEager() {
        // Absent track artists become an empty list here, whereas buildLazy leaves them unset;
        // populate sets them again when present.
        Album album = new ImmutableAlbum(name, artists, ImmutableList.copyOf(tracks))
                .setTrackArtists(trackArtists.or(ImmutableList.of()))
                .setTracks(tracks);
        return populate(album);
    }

    public String getName() { return name; }

    /**
     * Getters return fresh ArrayList copies that callers may change without touching the builder;
     * copying iterates the tracks, which runs any lazy transform.
     */
    public Iterable<? extends Artist> getArtists() { return Lists.newArrayList(artists); }

    public Iterable<? extends Track> getTracks() { return Lists.newArrayList(tracks); }

    public Collection<String> getYears() { return Lists.newArrayList(years.or(ImmutableList.of())); }

    public Collection<String> getGenres() { return Lists.newArrayList(genres.or(ImmutableList.of())); }

    public Optional<String> getDiscNumber() { return discNumber; }

    public Optional<String> getDiscMaxNumber() { return discMaxNumber; }

    public AlbumBuilder clone(Album album) {
        // Uses only the given album, not this builder's fields; year may be null, but genre and
        // track artists must not be, because Optional.of throws NullPointerException on null.
        return new AlbumBuilder(album.getName(), album.getArtists(), album.getTracks(), Optional.fromNullable(album.getYear()), Optional.of(album.getGenre()),
            album.getDiscNumber().toGuava(), album.getDiscMaxNumber().toGuava(), Optional.of(album.getTrackArtists()));
    }
}
