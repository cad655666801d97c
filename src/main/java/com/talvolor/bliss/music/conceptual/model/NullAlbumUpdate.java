/*
 * Album update that carries nothing: no latest album and no errors.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.util.Option;

import java.io.Serializable;

public class NullAlbumUpdate implements AlbumMapper.AlbumUpdate, Serializable {

    public static NullAlbumUpdate INSTANCE = new NullAlbumUpdate();

    private NullAlbumUpdate() {
    }

    /**
     * Returns the singleton during deserialization, so a read-back copy is the same object as
     * INSTANCE.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public Option<Album> getLatestAlbum() {
        return Option.none();
    }

    public Option<Throwable> getErrors() {
        return Option.none();
    }
}
