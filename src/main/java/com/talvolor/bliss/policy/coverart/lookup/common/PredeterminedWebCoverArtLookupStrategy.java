/*
 * Lookup strategy that ignores the query and the HTTP settings and returns the results it was
 * given at construction.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;

import java.io.Serializable;
import java.util.Arrays;

public class PredeterminedWebCoverArtLookupStrategy implements Serializable, WebCoverArtLookupStrategy {
    /**
     * This holds the varargs array itself; Arrays.asList later wraps it as a fixed-size list view,
     * so changes to the array show through.
     */
    private final CoverArtResult[] results;

    /**
     * Called with no arguments, the strategy returns an empty iterable.
     */
    public PredeterminedWebCoverArtLookupStrategy(CoverArtResult... results) {
        this.results = results;
    }

    @Override
    public Iterable<CoverArtResult> lookupResults(AlbumQuery query, HttpClientConfiguration httpConfig)
            throws WebCoverArtLookupException {
        return Arrays.asList(results);
    }

    @Override
    public String getName() {
        // The runtime class is used, so a subclass reports its own simple name.
        return this.getClass().getSimpleName();
    }

    /**
     * Every instance reports the same fixed order value, -10.
     */
    public byte getOrder() {
        return -10;
    }
}
