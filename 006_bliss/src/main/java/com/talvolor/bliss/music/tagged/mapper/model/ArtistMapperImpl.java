/*
 * A tag-index mapper for artists, indexed under both the album-artist and the track-artist tags,
 * with one lookup for album artists found on given storage nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ArtistMapperImpl extends TagStoreBackedMapper<TaggedArtist> implements ArtistMapper {

    private static final Logger LOG = Logger.getLogger(ArtistMapperImpl.class);

    public ArtistMapperImpl(final TaggedModel model, final TagIndex tagStore) {
        super(model, tagStore);
    }

    @Override
    protected Tag[] getTagTypes() {
        // Both tags feed this mapper, so an artist can come from either.
        return new Tag[] { CommonTags.ALBUM_ARTIST, CommonTags.ARTIST };
    }

    @Override
    public Collection<TaggedArtist> retrieveAlbumArtistIn(Collection<StorageNode> storageNodes) {
        // Queries the common album-artist tag together with the tag named "ALBUM ARTIST", so
        // values stored under either form are returned.
        return retrieve(new Tag[] { CommonTags.ALBUM_ARTIST, Tag.valueOf("ALBUM ARTIST") }, storageNodes
                .toArray(new StorageNode[storageNodes.size()]));
    }

}
