/*
 * Narrows an album-name release search to one artist by adding an artist clause to the query that
 * the base class builds.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.util.StringUtils;

public class AlbumArtistReleaseQuery extends AlbumNameReleaseQuery {
    private final String artistName;
    
    public AlbumArtistReleaseQuery(HttpClientConfiguration httpConfig, String albumName, String artistName, int limit) {
        super(httpConfig, albumName, limit);
        this.artistName = artistName;
    }
    
    @Override
    protected String getQueryStringExtra() {
        // An empty artist name adds nothing. Otherwise the lowercased name is escaped and encoded,
        // then appended after an encoded AND clause.
        return artistName.length() > 0 ? StringUtils.encodeUtf8(" AND artist:") + QueryUtils.escapeLuceneAndEncode(artistName.toLowerCase()) : "";
    }
    
}
