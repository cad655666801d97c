/*
 * Looks up one release group by ID, asking for the includes listed in inc. Results come through a
 * static LoadingCache that reads the release-group element of each response into an Option. A
 * cached IOException cause is rethrown as itself; any other failure is rethrown unchecked.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.musicbrainz.ReleaseGroup;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

class MbIdReleaseGroupLookupImpl extends MusicBrainzLookup implements ReleaseGroupLookup {

	private static final Logger LOG = Logger.getLogger(MbIdReleaseGroupLookupImpl.class);
	public static final String INC_TAGS = "tags";
	public static final String INC_URL_RELS = "url-rels";

	/**
	 * One cache is shared by all instances; the XPath selects the release-group element directly
	 * under the metadata root.
	 */
	private final static LoadingCache<MusicBrainzResultCache.CacheEntry, Option<ReleaseGroup>> releaseCache = MusicBrainzResultCache.buildOptional("/pre:metadata/pre:release-group", ReleaseGroup.class);

	private final String releaseGroupId;
	private final Set<String> inc;

	public MbIdReleaseGroupLookupImpl(final HttpClientConfiguration httpConfig,
			final String releaseGroupId) {
		// The default includes are tags and url-rels.
		this(httpConfig, releaseGroupId, ImmutableSet.of(INC_TAGS, INC_URL_RELS));
	}

	public MbIdReleaseGroupLookupImpl(
			final HttpClientConfiguration httpConfig,
			final String releaseGroupId, final Set<String> inc) {
		super(httpConfig);
		this.releaseGroupId = releaseGroupId;
		this.inc = inc;
	}

	@Override
	public Option<ReleaseGroup> execute() throws IOException {
		try {
			// getMethodSupplier builds the GetMethod immediately, so a GET request object is
			// created on every execute, even when the cache already holds the value.
			return releaseCache.get(MusicBrainzResultCache.cacheEntry(releaseGroupId, getMethodSupplier()));
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException) {
				LOG.error("Caught " + e.getClass().getSimpleName() + " will rethrow as " + IOException.class.getSimpleName());
				throw (IOException) e.getCause();
			}
			// Throwables.propagate wraps the checked ExecutionException in a RuntimeException.
			LOG.error("Unexpected exception", e);
			throw Throwables.propagate(e);
		}
	}

	@Override
	protected String createQuery() {
		// The includes are sorted before joining, so the URL, and with it equals and hashCode,
		// does not depend on set order. For example, {"url-rels","tags"} gives
		// "release-group/<id>?inc=tags+url-rels"; an empty set gives a bare "?inc=".
		return lookup(new StringBuilder("release-group/")
		.append(releaseGroupId)
		.append("?inc=")
		.append(
				Joiner.on("+").join(Ordering.natural().sortedCopy(inc))
				)
				.toString());
	}

}
