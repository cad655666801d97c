/*
 * Identifies an album by its name plus a single artist string, as an immutable serializable value
 * whose equals and hashCode both use exactly those two fields, so pairs built separately from the
 * same album compare equal and work as map or set keys.
 */
package com.talvolor.bliss.model;

import com.google.common.collect.Iterables;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An album-artist pair is used to identify albums based on albums names and album artist names.
 */
public final class AlbumArtistPair implements Serializable {


    private final String albumName;
    private final String artistName;


    public AlbumArtistPair(String albumName, String artistName) {
        this.albumName = albumName;
        this.artistName = artistName;
    }

    /**
     * Return a pair for the given album
     */
    public static AlbumArtistPair forAlbum(Album album) {
        if (album == null) throw new NullPointerException("Album cannot be null");
        // An album with no artists gets an empty artist name, so its pair still differs from one
        // whose artist field is null.
        return new AlbumArtistPair(
                album.getName(),
                Iterables.isEmpty(album.getArtists()) ? "" : Artists.artistIterableName(album.getArtists()));
    }

    @Override
    public int hashCode() {
        // Null fields are accepted, and HashCodeBuilder and EqualsBuilder treat two nulls as
        // equal, keeping hashCode consistent with equals.
        return new HashCodeBuilder()
                .append(albumName)
                .append(artistName)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {

        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof AlbumArtistPair)) return false;

        AlbumArtistPair compare = (AlbumArtistPair) obj;

        return new EqualsBuilder()
                .append(albumName, compare.albumName)
                .append(artistName, compare.artistName)
                .isEquals();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": (" + albumName + "," + artistName + ")";
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }
}
