package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;

import java.util.Collection;

/**
 * A strategy for looking up release artwork on the web.
 * <p>
 * This interface adds the ability to choose one of the sub-strategies of an aggregate strategy.
 */
public interface AggregateWebCoverArtLookupStrategy extends WebCoverArtLookupStrategy {
	/**
	 * @return a collection containing the unique names of all the child lookup strategies
	 */
	Collection<String> getLookupStrategyNames();

	/**
	 * Lookup returns results using the named aggregate lookup strategy.
	 * 
	 * @param name the name of the aggregate lookup strategy to look up cover art for the given album
	 * @param album the metadata of the album whose artwork we wish to look up
	 * @param constraints the constraints on valid cover art
	 * @param httpClientConfiguration the configuration to use when initiating any HTTP requests
	 * @return the results found by the named strategy
	 * @throws WebCoverArtLookupException if the lookup fails
	 */
	Collection<CoverArtResult> lookupResults(String name, ReleaseDescription album, CoverArtConstraints[] constraints,
			HttpClientConfiguration httpClientConfiguration) throws WebCoverArtLookupException;
}
