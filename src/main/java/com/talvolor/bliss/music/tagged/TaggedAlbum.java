package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * An album as the tags tell it.
 */
public interface TaggedAlbum extends Tagged {

    /**
     * The album artist, else the track artist; null when there is neither.
     */
    TaggedArtist deduceArtist();

    Collection<TaggedArtist> getAlbumArtists();

    Collection<TaggedArtist> getArtists();

    Collection<TaggedTrack> getTracks();

    /**
     * The tracks of the album with this name by the same artists, wherever they are stored.
     */
    Collection<TaggedTrack> getAllConceptualTracks();

    Collection<StorageNode> getAllStorageNodes();

    /**
     * The albums stored beside this one, this one included.
     */
    Collection<TaggedAlbum> getInclusiveSiblingAlbums();

    Collection<TaggedAlbum> getSiblingAlbums();

    Collection<TaggedYear> getYear();

    Collection<TaggedGenre> getGenre();
}
