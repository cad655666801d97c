/*
 * Labels an album by a MusicBrainz CD stub. retrieve passes the query to the shared execute helper
 * in MusicBrainzDiscIdentifyingReleaseLabel, and that helper's callback parses the stored stub
 * into one AlbumInfo using the query's properties and HTTP configuration.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.musicbrainz.CdStub;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public class MusicBrainzCdStubIdentifyingReleaseLabel implements Label<AlbumInfo> {

    private final CdStub stub;

    public MusicBrainzCdStubIdentifyingReleaseLabel(CdStub stub) {
        this.stub = stub;
    }

    @Override
    public Iterable<AlbumInfo> retrieve(InfoQuery<AlbumInfo> query, HttpClientConfiguration httpConfig) {
        return MusicBrainzDiscIdentifyingReleaseLabel.execute(query, httpConfig, new Function<QueryParams, Iterable<AlbumInfo>>() {
            @Override public Iterable<AlbumInfo> apply(QueryParams params) {
                // The parser gets a fixed score of 1, and the callback returns a one-element list,
                // so each query execution yields exactly one album for the stub.
                return ImmutableList.of(new MusicBrainzCdStubAlbumInfoParser().parse(stub, 1, params.props, params.httpConfig));
            }
        });
    }
}
