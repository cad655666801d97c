/*
 * An immutable, serializable key made of an album name and an artist name, for use in hash-based
 * collections. forAlbum derives the artist name from the album's artists and falls back to an
 * empty artist name when there are none. equals and hashCode both compare exactly the two name
 * fields, so pairs built from different Album objects with the same names are equal and hash
 * alike.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.google.common.collect.Iterables;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A composite key from albumname and artistname.
 */
public final class AlbumArtistPair implements Serializable {
  private final String albumName;
  private final String artistName;

  public AlbumArtistPair(final String albumName, final String artistName) {
    this.albumName = albumName;
    this.artistName = artistName;
  }

  /**
   * Rejects a null album explicitly. Artists.artistIterableName is consulted only when the artist
   * iterable is non-empty.
   */
  public static AlbumArtistPair forAlbum(final Album album) {
    if (album == null) {
      throw new NullPointerException("Album cannot be null");
    }

    return new AlbumArtistPair(album.getName(),
        Iterables.isEmpty(album.getArtists()) ? "" : Artists.artistIterableName(album.getArtists()));
  }


  @Override
  public int hashCode() {
    // The constructor accepts null names, and HashCodeBuilder and EqualsBuilder both handle null
    // fields. This keeps hashCode consistent with equals for such pairs.
    return new HashCodeBuilder()
        .append(albumName)
        .append(artistName)
        .toHashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    // The instanceof check also returns false for a null argument. Because the class is final,
    // equality cannot become asymmetric through a subclass.
    if (!(obj instanceof AlbumArtistPair)) {
      return false;
    }

    AlbumArtistPair compare = (AlbumArtistPair) obj;
    return new EqualsBuilder()
        .append(albumName, compare.albumName)
        .append(artistName, compare.artistName)
        .isEquals();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() +
                    ": (" + albumName + "," + artistName + ")";
  }

  public String getAlbumName() {
    return albumName;
  }

  public String getArtistName() {
    return artistName;
  }
}
