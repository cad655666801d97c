/*
 * Supplies the single fingerprint query for an album: doGetQueries returns a one-element list
 * built by createQuery. When a fingerprinter is given, it is passed to the
 * MusicBrainzAlbumFingerprintQuery constructor; otherwise the constructor without one is used.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public class MusicBrainzFingerprintQuerySupplier extends DefaultMusicBrainzAlbumQuerySupplier<MusicBrainzQueryContext, AlbumInfo> {
    /**
     * Optional function from a storage node to its audio fingerprint; when absent, the query is
     * built without one.
     */
    private final Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter;

    public MusicBrainzFingerprintQuerySupplier(final Album album, final Property<?>[] props, final HttpClientConfiguration httpConfig, final Option<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>> fingerprinter) {
        super(album, props, httpConfig);
        this.fingerprinter = fingerprinter;
    }

    @Override
    protected Iterable<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> doGetQueries(Album album, Property<?>[] props, HttpClientConfiguration httpConfig) {
        return ImmutableList.<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>>of(createQuery(album, props, httpConfig));
    }

    protected MusicBrainzAlbumFingerprintQuery createQuery(final Album album, final Property<?>[] props, final HttpClientConfiguration httpConfig) {
        // getOrElse takes its argument as an ordinary Java value, so the fallback query is
        // constructed on every call, even when the fingerprinter is present and the mapped query
        // is the one returned.
        return fingerprinter.map(new Option.Function<Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>>, MusicBrainzAlbumFingerprintQuery>() {
            @Override
            public MusicBrainzAlbumFingerprintQuery run(final Function<StorageNode, scala.Option<AudioFingerprint<StorageNode>>> contained) {
                return new MusicBrainzAlbumFingerprintQuery(album, props, httpConfig, contained);
            }
        }).getOrElse(new MusicBrainzAlbumFingerprintQuery(album, props, httpConfig));
    }
}
