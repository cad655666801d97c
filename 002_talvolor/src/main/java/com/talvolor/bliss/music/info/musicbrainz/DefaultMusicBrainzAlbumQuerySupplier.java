/*
 * Holds one album and feeds it into query building, so each subclass builds its MusicBrainz
 * queries from that album plus the shared properties and HTTP settings.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.XmlHttpQueryContext;

abstract class DefaultMusicBrainzAlbumQuerySupplier<C extends XmlHttpQueryContext, T> extends DefaultMusicBrainzQuerySupplier<C, T> {
    private final Album album;

    public DefaultMusicBrainzAlbumQuerySupplier(final Album album, final Property<?>[] props, HttpClientConfiguration httpConfig) {
        super(props, httpConfig);
        this.album = album;
    }

    /**
     * Final, so subclasses cannot override this bridge; they implement the three-argument version
     * below, which receives the album stored at construction.
     */
    @Override protected final Iterable<XmlHttpQuery<C, T>> doGetQueries(Property<?>[] props, HttpClientConfiguration httpConfig) {
        return doGetQueries(album, props, httpConfig);
    }

    protected abstract Iterable<XmlHttpQuery<C, T>> doGetQueries(Album album, Property<?>[] props, HttpClientConfiguration httpConfig);
}
