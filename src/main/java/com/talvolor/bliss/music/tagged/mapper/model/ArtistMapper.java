/*
 * Artist lookups that add, to TaggedMapper's lookups, a search for the album artists held in given
 * storage nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * Finds tagged artists and album artists.
 */
public interface ArtistMapper extends TaggedMapper<TaggedArtist> {

    Collection<TaggedArtist> retrieveAlbumArtistIn(Collection<StorageNode> storageNodes);
}
