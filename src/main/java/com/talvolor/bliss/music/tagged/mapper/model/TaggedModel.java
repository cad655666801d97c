package com.talvolor.bliss.music.tagged.mapper.model;

/**
 * The albums, artists and tracks that the tags of the storage nodes tell of, reached through
 * their mappers.
 */
public interface TaggedModel {

    AlbumMapper getAlbumMapper();

    ArtistMapper getArtistMapper();

    TrackMapper getTrackMapper();

    /**
     * The listener is told of tagged values updated and deleted.
     */
    void addModelListener(TaggedListener listener);
}
