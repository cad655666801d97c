/*
 * Represents an artist whose albums are fixed at construction rather than looked up, alongside a
 * name, an optional model and any storage nodes. getAlbums returns the held collection in place of
 * the base class's mapper query, so getTaggedAlbum picks the first held album or none. in()
 * produces a copy bound to other storage nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * represents an artist not backed by storage
 *
 */
public class ImmutableArtist extends MusicModelNamedImpl implements TaggedArtist {
    /**
     * Stored by reference as given, without copying.
     */
    private final Collection<? extends TaggedAlbum> albums;

    public ImmutableArtist(String name) {
        this(null, name, Collections.<TaggedAlbum>emptySet());
    }

    /**
     * ImmutableList.of rejects a null album with a NullPointerException.
     */
    public ImmutableArtist(String name, TaggedAlbum album) {
        this(null, name, ImmutableList.<TaggedAlbum>of(album));
    }

    public ImmutableArtist(TaggedModel model, String name, Collection<? extends TaggedAlbum> albums, StorageNode... storageNode) {
        super(model, name, storageNode);
        this.albums = albums;
    }

    /**
     * Always returns a plain ImmutableArtist, so calling it on an ImmutableAlbumArtist yields an
     * artist tagged ARTIST rather than ALBUM_ARTIST.
     */
    public ImmutableArtist in(StorageNode... sn) {
        return new ImmutableArtist(getMusicModel(), getName(), albums, sn);
    }

    @Override
    public Tag getTag() {
        return CommonTags.ARTIST;
    }

    @Override
    public Collection<? extends TaggedAlbum> getAlbums() {
        return albums;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append(getName()).append(getStorageNodes()).append(albums).toString();
    }
}
