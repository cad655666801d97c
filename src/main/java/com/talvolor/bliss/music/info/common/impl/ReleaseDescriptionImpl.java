/*
 * Describes a release either as a whole album or as a bare list of tracks, and serialises itself
 * through a proxy. With an album, the tracks come from the album; without one, the given tracks
 * are copied into an immutable list. On serialisation, writeReplace swaps in a proxy holding the
 * album option and the tracks as an array. readResolve then rebuilds a normal instance through the
 * matching constructor.
 */
package com.talvolor.bliss.music.info.common.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReleaseDescriptionImpl implements ReleaseDescription, Serializable {

    /**
     * Populated only when built from an album; this decides which constructor readResolve uses.
     */
    private final Option<Album> album;
    private final Iterable<Track> tracks;

    public ReleaseDescriptionImpl(final Album album) {
        if (album == null) {
            throw new NullPointerException("Album cannot be null");
        }
        this.album = Option.some(album);
        // Stored as the album returns it, without copying.
        this.tracks =  album.getTracks();
    }

    public ReleaseDescriptionImpl(final Iterable<Track> tracks) {
        if (tracks == null) {
            throw new NullPointerException("Tracks cannot be null");
        }
        this.album = Option.none();
        // ImmutableList.copyOf also rejects null tracks with a NullPointerException.
        this.tracks = ImmutableList.copyOf(tracks);

    }

    private static final class ReleaseDescriptionImplSerialisationProxy implements Serializable {

        private Option<Album> album;
        private Track[] tracks;

        public ReleaseDescriptionImplSerialisationProxy(final Option<Album> album, final Iterable<Track> tracks) {
            this.album = album;
            this.tracks = Iterables.toArray(tracks, Track.class);
        }

        private Object readResolve()
                throws ObjectStreamException {
            final ReleaseDescriptionImpl releaseDescriptionImpl;
            if (this.album.populated()) {
                // When an album is present, the stored track array is ignored and the tracks are
                // taken again from the album.
                releaseDescriptionImpl = new ReleaseDescriptionImpl(this.album.get());
            } else {
                releaseDescriptionImpl = new ReleaseDescriptionImpl(ImmutableList.copyOf(this.tracks));
            }
            return releaseDescriptionImpl;
        }
    }

    private Object writeReplace()
            throws ObjectStreamException {
        // The proxy is written in place of this object, so the fields of this class are never
        // serialised directly.
        return new ReleaseDescriptionImplSerialisationProxy(album, tracks);
    }

    @Override
    public Option<Album> getAlbum() {
        return album;
    }

    @Override
    public Iterable<Track> getTracks() {
        return tracks;
    }

    @Override
    public String toString() {
        // The mapped Option is concatenated directly, so its own string form decides how the album
        // part, and an absent album, read.
        return "Release: " + album.map(new Option.Function<Album, String>() {
            @Override
            public String run(final Album contained) {
                return "[Album: " + ModelUtils.getAlbumByArtistString(contained) + "]";
            }
        }) + " [Tracks: " + Joiner.on(",").join(tracks) + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ReleaseDescriptionImpl)) {
            return false;
        }
        final ReleaseDescriptionImpl compare = (ReleaseDescriptionImpl)obj;
        // Two descriptions are equal when their album options and their track iterables are equal
        // by their own equals; hashCode uses the same two fields so the two stay consistent.
        return new EqualsBuilder().append(this.album, compare.album).append(this.tracks, compare.tracks).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(album).append(tracks).toHashCode();
    }
}
