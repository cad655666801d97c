/*
 * Presents a tagged album from a tag store as an Album: the name is read when the object is built,
 * and every other property is loaded later through a tag-store loader. Because it is an
 * unenforceable album, makeEnforceable copies each property into a new lazily built album through
 * AlbumBuilder.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;

import java.io.Serializable;

public class AlbumTagStoreFacade extends LazyLoadAlbum
        implements UnenforceableAlbum, Serializable
{
    public AlbumTagStoreFacade(final TaggedModel model, final TaggedAlbum albumTag)
    {
        super(albumTag.getName(), AlbumLoaders.fromTagStore(new TagStoreFacadeData<TaggedAlbum>(model, albumTag)));
    }

    @Override
    public Album makeEnforceable()
    {
        return initAlbumBuilder().buildLazy();
    }
    
    /**
     * Each getter here goes through the tag-store loader; the disc number options are converted to
     * their Guava form for the builder.
     */
    protected AlbumBuilder initAlbumBuilder()
    {
        return new AlbumBuilder().name(getName())
                .artists(getArtists())
                .coverArt(getCoverArt())
                .tracks(getTracks())
                .year(getYear())
                .genre(getGenre())
                .discNumber(getDiscNumber().toGuava())
                .discMaxNumber(getDiscMaxNumber().toGuava());
    }    
}
