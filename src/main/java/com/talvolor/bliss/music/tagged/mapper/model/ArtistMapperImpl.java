/*
 * Looks up artists in the tag index, covering both album-artist and track-artist tags.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ArtistMapperImpl extends TagStoreBackedMapper<TaggedArtist> implements ArtistMapper {

    private static final Logger LOG = Logger.getLogger(ArtistMapperImpl.class);

    public ArtistMapperImpl(TaggedModel model, TagIndex tagStore) {
        super(model, tagStore);
    }

    @Override
    protected Tag[] getTagTypes() {
        // These two artist tags are the types this mapper handles.
        return new Tag[]{CommonTags.ALBUM_ARTIST, CommonTags.ARTIST};
    }

    @Override
    public Collection<TaggedArtist> retrieveAlbumArtistIn(Collection<StorageNode> snsInDir) {
        // Queries the album-artist tag together with a separate tag built from the string "ALBUM
        // ARTIST", so values stored under either tag are returned for the given nodes.
        return retrieve(new Tag[]{CommonTags.ALBUM_ARTIST, Tag.valueOf("ALBUM ARTIST")}, snsInDir.toArray(new StorageNode[snsInDir.size()]));
    }
}
