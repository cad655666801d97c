/*
 * Builds a serializable key from an album's name and its combined artist name. Equality and
 * hashing cover both strings, so pairs work as map or set keys.
 */
package com.talvolor.bliss.model;

import com.google.common.collect.Iterables;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Value object identifying an album by its name and the name of its artist.
 */
public final class AlbumArtistPair implements Serializable {

    private final String albumName;

    private final String artistName;

    public AlbumArtistPair(String albumName, String artistName) {
        this.albumName = albumName;
        this.artistName = artistName;
    }

    /**
     * Throws NullPointerException on a null album. An album with no artists gets an empty artist
     * name rather than a call to Artists.artistIterableName.
     */
    public static AlbumArtistPair forAlbum(Album album) {
        if (album == null) {
            throw new NullPointerException("Album cannot be null");
        }
        return new AlbumArtistPair(album.getName(),
                                   Iterables.isEmpty(album.getArtists()) ? ""
                                           : Artists.artistIterableName(album.getArtists()));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the equals/hashCode
        // contract; both builders accept null names.
        return new HashCodeBuilder().append(albumName).append(artistName).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null. Because the class is final, no subclass can break
        // symmetry.
        if (!(obj instanceof AlbumArtistPair)) {
            return false;
        }
        AlbumArtistPair compare = (AlbumArtistPair) obj;
        return new EqualsBuilder().append(albumName, compare.albumName).append(artistName, compare.artistName)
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
