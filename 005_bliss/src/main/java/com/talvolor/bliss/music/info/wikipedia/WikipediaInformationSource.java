/*
 * Registers Wikipedia as a read-only source of album information. retrieve runs the caller's query
 * against a source that builds a WikipediaAlbumSelectSet for each release, count limit and
 * certainty the query asks about. Every select set shares the caller's HTTP configuration. update
 * always throws UnsupportedOperationException.
 */
package com.talvolor.bliss.music.info.wikipedia;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.QuerySource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.SelectSet;
import com.talvolor.util.Option;

/**
 * The order and getTags values are component properties for whatever collects information sources;
 * this class never reads them.
 */
@Component(properties = { "order:Integer=20", "getTags:Boolean=true" })
public class WikipediaInformationSource implements InformationSource {

    public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query, final HttpClientConfiguration httpConfig) {
        return query.execute(new QuerySource<AlbumInfo>() {

            public SelectSet<AlbumInfo> selectAlbums(final ReleaseDescription album, final Option<Integer> maxCount,
                    final QueryCertainty certainty) {

                return new WikipediaAlbumSelectSet(album, maxCount, certainty, httpConfig);
            }
        });
    }

    public void update(final AlbumInfo album) {
        throw new UnsupportedOperationException("Updating Wikipedia is not supported");
    }
}
