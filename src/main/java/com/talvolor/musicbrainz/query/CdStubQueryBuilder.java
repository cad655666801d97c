/*
 * Holds a disc ID for a CD stub lookup and turns it into a CdStubQueryImpl bound to the given HTTP
 * settings.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;

public class CdStubQueryBuilder {
    private final String discId;
    
    public CdStubQueryBuilder(String discId) {
        // Only null is rejected here; nothing else about the ID's form is checked.
        if ( discId  == null ) {
            throw new IllegalArgumentException("Cannot create a " + CdStubQueryBuilder.class.getSimpleName() + " without a Disc TOC");
        }
        this.discId = discId;
    }
    
    public CdStubQuery createQuery(HttpClientConfiguration httpConfig) {
        return new CdStubQueryImpl(httpConfig, discId);
    }
}
