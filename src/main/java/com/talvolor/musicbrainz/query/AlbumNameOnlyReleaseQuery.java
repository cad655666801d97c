/*
 * Makes the album-name release search concrete without adding any clause, so only the album name
 * and the limit shape the query.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

public class AlbumNameOnlyReleaseQuery extends AlbumNameReleaseQuery {
    
    public AlbumNameOnlyReleaseQuery(HttpClientConfiguration httpConfig, String albumName, int limit) {
        super(httpConfig, albumName, limit);
    }
    
}
