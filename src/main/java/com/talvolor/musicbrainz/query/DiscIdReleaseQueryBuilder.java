/*
 * Holds a disc ID and creates a DiscIdReleaseQueryImpl for it under the given HTTP settings,
 * returned as a ReleaseQuery.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

public class DiscIdReleaseQueryBuilder {
    
    /**
     * Holds the constructor's disc ID under a different name; both names refer to the same value.
     */
    private final String discToc;
    
    public DiscIdReleaseQueryBuilder(String discId) {
        // Null is rejected here, so createQuery never passes a null ID on.
        if ( discId == null ) {
            throw new IllegalArgumentException("Cannot create a " + DiscIdReleaseQueryBuilder.class.getSimpleName() + " without a Disc TOC");
        }
        
        this.discToc = discId;
    }
    
    public ReleaseQuery createQuery(HttpClientConfiguration httpConfig) {
        return new DiscIdReleaseQueryImpl(httpConfig, discToc);
    }
    
}
