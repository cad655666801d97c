package com.talvolor.bliss.music.info;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

import java.util.stream.Stream;

/**
 * A source of album information, usually an online service.
 */
public interface InformationSource {

    Stream<ResultBatch<AlbumInfo>> retrieve(InfoQuery<ReleaseDescription, AlbumInfo> query, HttpClientConfiguration httpConfig);

    void update(AlbumInfo album);
}
