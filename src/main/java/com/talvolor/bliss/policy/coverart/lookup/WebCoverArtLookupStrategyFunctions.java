/*
 * Wraps cover-art lookup strategies as Guava functions so that one album query can be run against
 * each strategy in turn. Applying the function returns the strategy's results. It returns an empty
 * list instead when the thread is interrupted or the lookup throws.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import org.apache.log4j.Logger;

public class WebCoverArtLookupStrategyFunctions
{
    private static final Logger LOG = Logger.getLogger(WebCoverArtLookupStrategyFunctions.class);

    private WebCoverArtLookupStrategyFunctions()
    {
    }

    /**
     * Function that tries to identify cover art based on supplied query
     *
     * @param query album query
     * @param httpConfig httpclient configuration
     * @return function with lookup results
     */
    public static Function<WebCoverArtLookupStrategy, Iterable<CoverArtResult>> lookupResults(
            final AlbumQuery query, final HttpClientConfiguration httpConfig)
    {
        // The query and configuration are captured once and reused for every strategy the function
        // is applied to.
        return new Function<WebCoverArtLookupStrategy, Iterable<CoverArtResult>>()
        {
            public Iterable<CoverArtResult> apply(WebCoverArtLookupStrategy strategy)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Thread is interrupted: " + Thread.currentThread().isInterrupted());
                }
                // isInterrupted does not clear the flag, so every later strategy applied on this
                // thread also returns empty without a lookup.
                if (Thread.currentThread().isInterrupted())
                {
                    return ImmutableList.of();
                }

                Iterable<CoverArtResult> coverArtResult;
                try
                {
                    coverArtResult = strategy.lookupResults(query, httpConfig);
                }
                catch (Throwable t)
                {
                    // Catching Throwable turns any failure, Errors included, into an empty result
                    // so the caller can move to the next strategy.
                    LOG.error("Download strategy threw exception, will try with next one if there are any", t);
                    coverArtResult = ImmutableList.of();
                }

                return coverArtResult;
            }
        };
    }
}
