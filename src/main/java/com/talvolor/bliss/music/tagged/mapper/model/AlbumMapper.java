/*
 * Adds album lookups to TaggedMapper's lookups. These go from a tagged album to its album artists,
 * tracks, years and genres, and from storage nodes, or from an artist and an album name, to
 * albums.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * Finds tagged albums and what belongs to them.
 */
public interface AlbumMapper extends TaggedMapper<TaggedAlbum> {

    Collection<TaggedArtist> retrieveAlbumArtistFor(TaggedAlbum album);

    Collection<TaggedTrack> retrieveTracksFor(TaggedAlbum album);

    Collection<TaggedTrack> retrieveTracksForConceptualAlbum(TaggedAlbum album);

    Collection<TaggedAlbum> retrieveAlbumsInStorageNodeParent(Collection<? extends StorageNode> storageNodes);

    /**
     * Finds the albums of the given artist that have the given name.
     */
    Collection<TaggedAlbum> retrieveAlbums(TaggedArtist artist, String name);

    Collection<TaggedYear> retrieveYear(TaggedAlbum album);

    Collection<TaggedGenre> retrieveGenre(TaggedAlbum album);
}
