/*
 * Behaves like ImmutableArtist but reports the ALBUM_ARTIST tag instead of ARTIST; name, model,
 * albums and storage nodes work the same way.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;
import java.util.Collections;

/**
 * represents an artist not backed by storage
 *
 */
public class ImmutableAlbumArtist extends ImmutableArtist {

    /**
     * Creates an artist with no model, no albums and no storage nodes, the form
     * CacheingTaggedAlbum.deduceArtist creates from a deduced name.
     */
    public ImmutableAlbumArtist(String name) {
        this(null, name, Collections.<TaggedAlbum>emptySet());
    }

    public ImmutableAlbumArtist(TaggedModel model, String name, Collection<? extends TaggedAlbum> albums, StorageNode... storageNode) {
        super(model, name, albums, storageNode);
    }

    @Override
    public Tag getTag() {
        return CommonTags.ALBUM_ARTIST;
    }
}
