package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;

public interface WebCoverArtLookupStrategy
{
    /**
     * It lookup for covers and return results
     * @return all lookup results it finds on source
     */
    Iterable<CoverArtResult> lookupResults(AlbumQuery query, HttpClientConfiguration httpClientConfiguration)
            throws WebCoverArtLookupException;

    String getName();

    /**
     * Sort key for ORDER_LOWEST_FIRST: lower values come first, limited to the byte range
     * -128..127.
     */
    byte getOrder();
}
