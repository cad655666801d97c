/*
 * Builds album, artist and track mappers over one tag index, giving each mapper this model and the
 * index. The getters always return those same three instances.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.platform.tagindex.model.TagIndex;

/**
 * Tagged model read straight from a tag index. It takes no listeners.
 */
public class ListeningUnsupportedMusicModel implements TaggedModel {

    private final AlbumMapper albumMapper;
    private final ArtistMapper artistMapper;
    private final TrackMapper trackMapper;

    public ListeningUnsupportedMusicModel(TagIndex tagStore) {
        this.albumMapper = new AlbumMapperImpl(this, tagStore);
        this.artistMapper = new ArtistMapperImpl(this, tagStore);
        this.trackMapper = new TrackMapperImpl(this, tagStore);
    }

    @Override
    public AlbumMapper getAlbumMapper() {
        return albumMapper;
    }

    @Override
    public ArtistMapper getArtistMapper() {
        return artistMapper;
    }

    @Override
    public TrackMapper getTrackMapper() {
        return trackMapper;
    }

    @Override
    public void addModelListener(TaggedListener listener) {
        // Registering a listener always fails here. A subclass can override this, as
        // NullTaggedModel does.
        throw new UnsupportedOperationException();
    }
}
