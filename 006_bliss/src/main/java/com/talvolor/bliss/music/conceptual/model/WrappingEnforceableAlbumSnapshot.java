/*
 * An album snapshot that keeps its own name, artist and tracks but forwards cover art, year,
 * genre, track artists and disc numbers to a wrapped album, which defaults to NullAlbum.INSTANCE.
 * The static factories build a snapshot from a tagged album and add one track per conceptual
 * track. withTracks makes a copy whose rebuilt tracks point back at that copy.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;

public class WrappingEnforceableAlbumSnapshot extends AbstractEnforceableAlbumSnapshot {

    private final Album wrappedAlbum;

    public WrappingEnforceableAlbumSnapshot(String albumName, Artist artist) {
        this(albumName, artist, NullAlbum.INSTANCE, Sets.<Track>newHashSet());
    }

    public WrappingEnforceableAlbumSnapshot(String albumName, Artist artist, Album wrappedAlbum) {
        this(albumName, artist, wrappedAlbum, Sets.<Track>newHashSet());
    }

    /**
     * Shared by both public constructors, each of which passes a fresh empty hash set of tracks.
     */
    private WrappingEnforceableAlbumSnapshot(String albumName, Artist artist, Album wrappedAlbum, Collection<Track> tracks) {
        super(albumName, artist, tracks);
        this.wrappedAlbum = wrappedAlbum;
    }

    public static Album valueOf(TaggedAlbum tag) {
        return valueOf(tag, NullAlbum.INSTANCE);
    }

    public static Album valueOf(TaggedAlbum tag, Album wrappedAlbum) {
        // The artist comes from the tag's own deduction, so callers who already know the artist
        // can use the three-argument overload instead.
        Artist albumsArtist = ArtistImpl.valueOf(tag.deduceArtist());
        return WrappingEnforceableAlbumSnapshot.valueOf(tag, wrappedAlbum, albumsArtist);
    }

    public static Album valueOf(TaggedAlbum tag, Album wrappedAlbum, Artist artist) {
        final WrappingEnforceableAlbumSnapshot album = new WrappingEnforceableAlbumSnapshot(tag.getName(), artist, wrappedAlbum);
        for (TaggedTrack taggedTrack : tag.getAllConceptualTracks()) {
            // Only the first storage node of each tagged track is used; a tagged track with no
            // storage nodes makes next() throw NoSuchElementException.
            album.createAndAddTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next());
        }
        return album;
    }

    public WrappingEnforceableAlbumSnapshot withTracks(Track... tracks) {
        // The one-element array lets the anonymous function refer to the new snapshot before its
        // constructor returns. Collections2.transform gives a lazy view, so apply runs only when
        // the tracks are iterated, and each iteration builds fresh TrackImpl objects.
        final WrappingEnforceableAlbumSnapshot[] snapshot = new WrappingEnforceableAlbumSnapshot[1];
        snapshot[0] = new WrappingEnforceableAlbumSnapshot(albumName, artist, wrappedAlbum, Collections2.transform(Arrays.asList(tracks), new Function<Track, Track>() {
            @Override
            public Track apply(Track input) {
                // Each track is rebuilt from its name, taken with get() on the Option, and its
                // storage nodes, so the input track itself is not given this album.
                TrackImpl track = new TrackImpl(input.getName().get()).in(input.getStorageNodes().toArray(new StorageNode[0]));
                track.setAlbum(snapshot[0]);
                return track;
            }
        }));
        return snapshot[0];
    }

    @Override
    public void setCoverArt(CoverArtLocation savedCoverArt) {
        wrappedAlbum.setCoverArt(savedCoverArt);
    }

    @Override
    public CoverArtLocation getCoverArt() {
        return wrappedAlbum.getCoverArt();
    }

    @Override
    public Collection<String> getYear() {
        return wrappedAlbum.getYear();
    }

    @Override
    public Collection<String> getGenre() {
        return wrappedAlbum.getGenre();
    }

    @Override
    public Collection<Artist> getTrackArtists() {
        return wrappedAlbum.getTrackArtists();
    }

    @Override
    public Option<String> getDiscNumber() {
        return wrappedAlbum.getDiscNumber();
    }

    @Override
    public Option<String> getDiscMaxNumber() {
        return wrappedAlbum.getDiscMaxNumber();
    }
}
