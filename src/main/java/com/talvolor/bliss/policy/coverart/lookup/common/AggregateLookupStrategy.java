/*
 * Combines several web cover-art lookup strategies behind one strategy. A plain query is sent to
 * every child in order, and the children's results are chained into one lazily evaluated iterable.
 * The named lookup instead picks a single child by its name and collects all of that child's
 * results at once. Serialisation writes a proxy holding only the child array, and reading it back
 * rebuilds the aggregate through the public constructor.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategyFunctions;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public class AggregateLookupStrategy extends DefaultWebLookupStrategy implements AggregateWebCoverArtLookupStrategy, Serializable {

	private static final Logger LOG = Logger.getLogger(AggregateLookupStrategy.class);

	/**
	 * Children in the order given to the constructor; the varargs array is kept by reference.
	 */
	private final WebCoverArtLookupStrategy[] lookupStrategies;

	/**
	 * With no strategies, the plain lookup yields an empty iterable and every named lookup fails
	 * to find a match.
	 */
	public AggregateLookupStrategy(WebCoverArtLookupStrategy... strategies) {
		this.lookupStrategies = strategies;
	}

	/** {@inheritDoc} */
	@Override
	public Iterable<CoverArtResult> lookupResults(final AlbumQuery query, final HttpClientConfiguration httpConfig) {
		// Only httpConfig is checked here; a null query fails on the next line when its album is
		// read.
		if (httpConfig == null) {
			throw new IllegalArgumentException("httpConfig cannot be null");
		}
		traceLookingUpReleaseDescription(LOG, query.album);
		// The array is snapshotted into a list, which rejects null entries. Transform and concat
		// are lazy, so each child runs only when iteration reaches it. For example, children
		// returning [a1] and [b1, b2] yield a1, b1, b2.
		return Iterables.concat(Iterables.transform(ImmutableList.copyOf(lookupStrategies),
				WebCoverArtLookupStrategyFunctions.lookupResults(query, httpConfig)));
	}

	/**
	 * Builds an AlbumQuery from the album and constraints so the child sees the same query shape
	 * as in the plain lookup.
	 */
	private Iterable<CoverArtResult> lookupResults(ReleaseDescription album, final CoverArtConstraints[] constraints,
			final WebCoverArtLookupStrategy strategy, final HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
		Iterable<CoverArtResult> lookupResults = strategy.lookupResults(MusicInfoLookupStrategy.albumQuery(album, constraints, httpConfig), httpConfig);
		return lookupResults;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> getLookupStrategyNames() {
		// The result is a live view over a copy of the array, so getName is called each time the
		// view is read. Duplicate names are kept.
		return Collections2.transform(Lists.newArrayList(lookupStrategies), new Function<WebCoverArtLookupStrategy, String>() {

			@Override
			public String apply(WebCoverArtLookupStrategy from) {
				return from.getName();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public Collection<CoverArtResult> lookupResults(String name, final ReleaseDescription album, final CoverArtConstraints[] constraints,
			final HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {

		// The first child whose name equals the argument wins. If no child matches, Iterables.find
		// throws NoSuchElementException.
		WebCoverArtLookupStrategy strategy = Iterables.find(Lists.newArrayList(lookupStrategies), new Predicate<WebCoverArtLookupStrategy>() {

			@Override
			public boolean apply(WebCoverArtLookupStrategy input) {
				return input.getName().equals(name);
			}
		});

		// Copying forces the whole lookup to run now, so its failures surface here and the caller
		// gets an immutable collection.
		return ImmutableList.copyOf(lookupResults(album, constraints, strategy, httpConfig));
	}


	/**
	 * Serialisation writes the proxy in place of this instance.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregateLookupStrategySerialisationProxy(lookupStrategies);
	}

	/**
	 * Serialised form holding the {@link WebCoverArtLookupStrategy}s of the aggregate.
	 */
	private static final class AggregateLookupStrategySerialisationProxy implements Serializable {
		private final WebCoverArtLookupStrategy[] lookupStrategies;

		public AggregateLookupStrategySerialisationProxy(WebCoverArtLookupStrategy[] strategies) {
			this.lookupStrategies = strategies;
		}

		/**
		 * Deserialisation swaps the proxy back for a real aggregate over the same children.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new AggregateLookupStrategy(lookupStrategies);
		}
	}

}
