/*
 * Adds the TaggedModel, whose mappers subclasses query, to the name and nodes held by NamedImpl.
 * getTaggedAlbum asks the album mapper about the first storage node and returns the first album it
 * finds, or none when the mapper finds nothing.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;

import java.util.Collection;

abstract class MusicModelNamedImpl extends NamedImpl
{
    private final TaggedModel model;
    
    public MusicModelNamedImpl(TaggedModel model, String name, StorageNode... node)
    {
        super(name, node);
        this.model = model;
    }

    public TaggedModel getMusicModel()
    {
        return model;
    }
    
    /**
     * Copies the node list into a fresh array in the form the varargs constructors take.
     */
    protected StorageNode[] getStorageNodesAsArray()
    {
        Collection<StorageNode> storageNodes = getStorageNodes();
        return storageNodes.toArray(new StorageNode[storageNodes.size()]);
    }
    
    @Override
    public Option<? extends TaggedAlbum> getTaggedAlbum()
    {
        Collection<? extends TaggedAlbum> albums = getAlbums();
        return albums.isEmpty() ? Option.<TaggedAlbum>none() : Option.some(albums.iterator().next()); 
    }
    
    public Collection<? extends TaggedAlbum> getAlbums()
    {
        // Only the first storage node is looked up; an instance with no nodes throws
        // NoSuchElementException.
        return 
            getMusicModel().
                getAlbumMapper().
                retrieve(getSingletonStorageNode());
    }
    
}
