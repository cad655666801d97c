/*
 * An immutable album snapshot that adds cover art, years, genres, disc number, disc count and
 * track artists to the name, artists and tracks kept by AbstractEnforceableAlbumSnapshot. Each
 * setter returns a new ImmutableAlbum that differs from this one in a single field, and the
 * receiver is left unchanged. Serialisation goes only through ImmutableAlbumSerialisationProxy:
 * writeReplace emits the proxy, readObject rejects any stream that carries the class directly, and
 * the proxy's readResolve goes back through the private constructor, so the constructor's list
 * copying also runs when an album is deserialised.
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

/**
 * Immutable {@link com.talvolor.bliss.model.Album}
 */
class ImmutableAlbum extends AbstractEnforceableAlbumSnapshot implements Serializable {


    /**
     * Absent means no cover art, which getCoverArt reports as null.
     */
    private final Optional<CoverArtLocation> coverArt;
    private final Collection<String> years;
    private final Collection<String> genres;
    private final Optional<String> discNumber;
    private final Optional<String> discMaxNumber;
    private final Collection<Artist> trackArtists;

    /**
     * Minimal constructor; no cover art, years, genres, disc numbers or track artists
     *
     * @param name client supplied name
     * @param artists client supplied artists
     * @param tracks client supplied tracks
     */
    public ImmutableAlbum(String name, Iterable<? extends Artist> artists, ImmutableList<Track> tracks) {
        // Delegates with absent optionals and empty immutable lists, so none of the extra fields
        // is ever null.
        this(name, artists, tracks, Optional.<CoverArtLocation>absent(), ImmutableList.<String>of(),
                ImmutableList.<String>of(), Optional.<String>absent(), Optional.<String>absent(), ImmutableList.<Artist>of());
    }

    /**
     * Default constructor
     *
     * @param name client supplied name
     * @param artists client supplied artists
     * @param tracks client supplied tracks
     * @param coverArt (optional) cover art
     * @param years  year recordings on the album were made
     * @param genres   genres of tracks on the album
     * @param discNumber (optional) disc number
     * @param discMaxNumber (optional) number of discs
     * @param trackArtists track artists
     */
    private ImmutableAlbum(String name, Iterable<? extends Artist> artists, ImmutableList<Track> tracks,
                          Optional<CoverArtLocation> coverArt, Collection<String> years, Collection<String> genres,
                          Optional<String> discNumber, Optional<String> discMaxNumber, Collection<Artist> trackArtists) {
        // The superclass holds the name, artists and tracks, and later calls read tracks back
        // through its tracks field.
        super(name, artists, tracks);

        this.coverArt = coverArt;
        // Years, genres and track artists are copied into immutable lists.
        this.years = ImmutableList.copyOf(years);
        this.genres = ImmutableList.copyOf(genres);
        this.discNumber = discNumber;
        this.discMaxNumber = discMaxNumber;
        // ImmutableList.copyOf rejects null collections and null elements, so a null year, genre
        // or track artist fails here, whether it arrives from a setter or from deserialisation.
        this.trackArtists = ImmutableList.copyOf(trackArtists);
    }

    /**
     * The proxy holds every field in the order readResolve expects, so a field added to the album
     * has to be added to the proxy and to both calls as well, or it is lost on a round trip.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new ImmutableAlbumSerialisationProxy(this.getName(), this.getArtists(), this.tracks, this.coverArt, this.years,
                this.genres, this.discNumber, this.discMaxNumber, this.trackArtists);
    }

    /**
     * Stops a hand-built stream from creating an album without passing through the constructor and
     * its copying.
     */
    private void readObject(ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException(ImmutableAlbumSerialisationProxy.class.getSimpleName() + " required");
    }

    /**
     * Name, artists and tracks are held by the inherited superclass proxy, which is why
     * readResolve can refer to them without declaring them here.
     */
    private static final class ImmutableAlbumSerialisationProxy extends AbstractEnforceableAlbumSnapshot.AbstractEnforceableAlbumSnapshotProxySerialisationProxy {

        private final Optional<CoverArtLocation> coverArt;
        private final Collection<String> years;
        private final Collection<String> genres;
        private final Optional<String> discNumber;
        private final Optional<String> discMaxNumber;
        private final Collection<Artist> trackArtists;

        /**
         * Serialisation proxy
         *
         * @param name name of album
         * @param artist artist
         * @param tracks list of tracks
         * @param coverArt optional cover art
         * @param years years
         * @param genres genres
         * @param discNumber optional disc number
         * @param discMaxNumber optional number of discs
         * @param trackArtists track artists
         */
        public ImmutableAlbumSerialisationProxy(String name, Iterable<? extends Artist> artist, Collection<Track> tracks,
                                                Optional<CoverArtLocation> coverArt, Collection<String> years,
                                                Collection<String> genres, Optional<String> discNumber,
                                                Optional<String> discMaxNumber, Collection<Artist> trackArtists) {
            super(name, artist, tracks);
            this.coverArt = coverArt;
            this.years = years;
            this.genres = genres;
            this.discNumber = discNumber;
            this.discMaxNumber = discMaxNumber;
            this.trackArtists = trackArtists;
        }

        private Object readResolve() throws ObjectStreamException {
            // The tracks are copied because the private constructor requires an ImmutableList,
            // while years, genres and track artists are copied again inside the constructor.
            return new ImmutableAlbum(name, artists, ImmutableList.copyOf(tracks), coverArt, years, genres,
                    discNumber, discMaxNumber, trackArtists);
        }
    }

    @Override
    public Album setCoverArt(CoverArtLocation savedCoverArt) {
        // Optional.of rejects null, so cover art can be replaced through this method but never
        // removed.
        return new ImmutableAlbum(this.getName(), this.getArtists(), this.tracks, Optional.of(savedCoverArt), this.years,
                this.genres, this.discNumber, discMaxNumber, this.trackArtists);
    }

    @Override
    public CoverArtLocation getCoverArt() {
        return coverArt.orNull();
    }

    @Override
    public Collection<String> getYear() {
        // Returns the immutable list built by the constructor, so a caller cannot change the album
        // through it.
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
        // Converts the stored Guava Optional into the project's Option on every call.
        return Options.forGuava(discNumber);
    }

    @Override
    public Option<String> getDiscMaxNumber() {
        return Options.forGuava(discMaxNumber);
    }

    @Override
    public Album setDiscNumber(String discNumber) {
        // Optional.of rejects a null disc number, so a disc number that has been set cannot be
        // cleared through this method.
        return new ImmutableAlbum(this.getName(), this.getArtists(), this.tracks, this.coverArt, this.years,
                this.genres, Optional.of(discNumber), this.discMaxNumber, this.trackArtists);
    }

    @Override
    public Album setDiscMaxNumber(String discMaxNumber) {
        return new ImmutableAlbum(this.getName(), this.getArtists(), this.tracks, this.coverArt, this.years,
                this.genres, this.discNumber, Optional.of(discMaxNumber), this.trackArtists);
    }

    @Override
    public Album setYears(Collection<String> years) {
        // The constructor copies the new collection, so later changes to the caller's collection
        // do not reach the album.
        return new ImmutableAlbum(this.getName(), this.getArtists(), this.tracks, this.coverArt, years,
                this.genres, this.discNumber, this.discMaxNumber, this.trackArtists);
    }

    @Override
    public Album setGenres(Collection<String> genres) {
        return new ImmutableAlbum(this.getName(), this.getArtists(), this.tracks, this.coverArt, this.years,
                genres, this.discNumber, this.discMaxNumber, this.trackArtists);
    }

    public Album setName(String name) {
        // Only the name changes, and every other field is shared with the receiver.
        return new ImmutableAlbum(name, this.getArtists(), this.tracks, this.coverArt, this.years,
                this.genres, this.discNumber, this.discMaxNumber, this.trackArtists);
    }

    public Album setArtists(Iterable<? extends Artist> artists) {
        return new ImmutableAlbum(this.getName(), artists, this.tracks, this.coverArt, this.years,
                this.genres, this.discNumber, this.discMaxNumber, this.trackArtists);
    }

    @Override
    public Album setTracks(Iterable<? extends Track> tracks) {
        // Copying the iterable turns any input into the ImmutableList the constructor needs; for
        // example, an ArrayList of three tracks becomes an immutable list of those same three
        // tracks.
        return new ImmutableAlbum(this.getName(), this.getArtists(), ImmutableList.copyOf(tracks), this.coverArt, this.years,
                this.genres, this.discNumber, discMaxNumber, this.trackArtists);
    }
}
