/*
 * Finds a definite cover-art result cache-first. lookupFirstDefiniteResult asks the online cache
 * and keeps its answer only if the image location still exists; otherwise it falls back to an
 * aggregate of the bound child strategies and writes any result found back to the cache. The other
 * lookups and the names bypass the cache and go straight to that aggregate. Children arrive and
 * leave through addLookupStrategy and removeLookupStrategy and live in a synchronized set; the
 * aggregate is rebuilt from a sorted snapshot of that set on every call, so changes take effect on
 * the next call.
 */
package com.talvolor.bliss.policy.coverart.lookup.onlinecache;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategyOrderings;
import com.talvolor.bliss.policy.coverart.lookup.common.AggregateLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.AggregateWebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.DefaultWebLookupStrategy;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

@Component(properties="secondaryLookupStrategy:Boolean=true")
public class OnlineCacheDefinitesLookupStrategy extends DefaultWebLookupStrategy implements AggregateWebCoverArtLookupStrategy, WebCoverArtLookupStrategy {
	private static final Logger LOG = Logger.getLogger(OnlineCacheDefinitesLookupStrategy.class);

	/**
	 * Being a set, adding the same strategy twice keeps one copy; iterating it must hold its lock,
	 * as createAggregateLookupStrategyFromChildren does.
	 */
	private final Collection<WebCoverArtLookupStrategy> strategies = Collections.synchronizedSet(Sets.<WebCoverArtLookupStrategy>newHashSet());
	
	private final OnlineCachedMusicInfoLookupStrategy cacheStrategy = new OnlineCachedMusicInfoLookupStrategy();

	public OnlineCacheDefinitesLookupStrategy() {
	}

	public OnlineCacheDefinitesLookupStrategy(Collection<WebCoverArtLookupStrategy> strategies) {
		this.strategies.addAll(strategies);
	}

	private AggregateWebCoverArtLookupStrategy createAggregateLookupStrategyFromChildren() {
		synchronized (strategies) {
			// sortedCopy iterates the set, so holding the lock keeps concurrent adds and removes
			// from disturbing it; children are ordered lowest first.
			return new AggregateLookupStrategy(Iterables.toArray(WebCoverArtLookupStrategyOrderings.ORDER_LOWEST_FIRST.sortedCopy(strategies), WebCoverArtLookupStrategy.class));
		}
	}

	@Override
	public String getName() {
		return createAggregateLookupStrategyFromChildren().getName();
	}

	/**
	 * The filter excludes any strategy registered as root, primary or secondary, which covers this
	 * component itself through its secondaryLookupStrategy property, so the aggregate never
	 * contains itself.
	 */
	@Reference(type = '*', target = "(&(!(rootLookupStrategy=true))(!(primaryLookupStrategy=true))(!(secondaryLookupStrategy=true)))")
	protected void addLookupStrategy(WebCoverArtLookupStrategy strategy) {
		if (LOG.isDebugEnabled())
			LOG.debug("Adding to child lookup strategies: " + strategy);
		strategies.add(strategy);
	}

	protected void removeLookupStrategy(WebCoverArtLookupStrategy strategy) {
		if (LOG.isDebugEnabled())
			LOG.debug("Removing from child lookup strategies: " + strategy);
		strategies.remove(strategy);
	}

	@Override
	public Option<CoverArtResult> lookupFirstDefiniteResult(ReleaseDescription album, CoverArtConstraints[] constraints, CoverArtSizeConstraints sizeConstraints, HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		traceLookingUpReleaseDescription(LOG, album);
		
		Option<CoverArtResult> first = cacheStrategy.lookupFirstDefiniteResult(album, constraints, sizeConstraints, httpConfig);
		// A cache hit counts only if it is non-null, populated and its image location exists;
		// otherwise the children are consulted.
		if (first != null && first.populated() && !resultNotAvailable(first.get(), httpConfig)) {
			if (LOG.isDebugEnabled()) LOG.debug(new StringBuilder().append("Found definite result in online cache: ").append(first).toString());
		} else {
			first = createAggregateLookupStrategyFromChildren().lookupFirstDefiniteResult(album, constraints, sizeConstraints, httpConfig);
			// Writing back needs a populated album, since the cache entry is keyed by album and
			// artist name; the child result is returned whether or not it was cached.
			if (first != null && first.populated() && album.getAlbum().populated()) {
				cacheStrategy.updateCache(album.getAlbum().get(), ImmutableList.of(first.get()));
			}
		}
		return first;
	}
	private static boolean resultNotAvailable(CoverArtResult coverArtResult, HttpClientConfiguration httpConfig){
		return !coverArtResult.getImageInfo().getLocation().exists();
	}
	@Override
	public Iterable<CoverArtResult> lookupResults(ReleaseDescription album, CoverArtConstraints[] constraints, HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		traceLookingUpReleaseDescription(LOG, album);
		// Unlike the definite lookup, this neither reads nor writes the cache.
		Iterable<CoverArtResult> results = createAggregateLookupStrategyFromChildren().lookupResults(album, constraints, httpConfig);
		return results;
	}

	@Override
	public Collection<String> getLookupStrategyNames() {
		return createAggregateLookupStrategyFromChildren().getLookupStrategyNames();
	}

	@Override
	public Collection<CoverArtResult> lookupResults(String name, ReleaseDescription album, CoverArtConstraints[] constraints, HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		return createAggregateLookupStrategyFromChildren().lookupResults(name, album, constraints, httpConfig);
	}
}
