/*
 * Lookup strategy that answers every query with an empty list and makes no HTTP request. It
 * exposes a shared INSTANCE, and its protected constructor still allows subclasses.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;

import java.util.Collections;

/**
 * Lookup strategy that never finds any cover art.
 * 
 */
public class NullWebCoverArtLookupStrategy extends FindFirstDefiniteFromAllResultsWebCoverArtLookupStrategy {
    
    public static final NullWebCoverArtLookupStrategy INSTANCE = new NullWebCoverArtLookupStrategy();

    protected NullWebCoverArtLookupStrategy() { }
    
    @Override
    public Iterable<CoverArtResult> lookupResults(AlbumQuery query, HttpClientConfiguration httpConfig) {
        return Collections.emptyList();
    }
    
    @Override
    public byte getOrder() {
        // The order value is fixed at 0.
        return 0;
    }
}
