/*
 * Shared base that pairs the name and storage nodes kept by NamedImpl with a model that subclasses
 * use to reach the album and artist mappers. By default, albums are fetched through the album
 * mapper for the single storage node, and getTaggedAlbum picks the first of them; subclasses may
 * replace either.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;

import java.util.Collection;

/**
 * shared functionality between albums, artists and tracks
 *
 */
abstract class MusicModelNamedImpl extends NamedImpl  {
    /**
     * May be null when built through the model-less constructors of subclasses.
     */
    private final TaggedModel model;

    public MusicModelNamedImpl(TaggedModel model, String name, StorageNode... node) {
        super(name, node);
        this.model = model;
    }

    public TaggedModel getMusicModel() {
        return model;
    }

    /**
     * Copies the nodes into an array so they can be passed to the varargs constructors, as
     * CacheingTaggedAlbum.by does.
     */
    protected StorageNode[] getStorageNodesAsArray() {
        Collection<StorageNode> storageNodes = getStorageNodes();
        return storageNodes.toArray(new StorageNode[storageNodes.size()]);
    }

    @Override
    public Option<? extends TaggedAlbum> getTaggedAlbum() {
        Collection<? extends TaggedAlbum> albums = getAlbums();
        // Takes the first album in the collection's iteration order, or none when there are no
        // albums.
        return albums.isEmpty()? Option.<TaggedAlbum>none() : Option.some(albums.iterator().next());
    }

    public Collection<? extends TaggedAlbum> getAlbums() {
        // Asks the album mapper on each call; nothing is cached here.
        return getMusicModel().getAlbumMapper().retrieve(getSingletonStorageNode());
    }
}
