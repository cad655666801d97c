/*
 * Looks up one release by ID, asking for the includes listed in inc. Results come through a static
 * LoadingCache that reads the release element of each response into an Option. An IOException that
 * fails the cache load is unwrapped and rethrown as it is; other failures are rethrown unchecked.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.musicbrainz.Release;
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

class MbIdReleaseLookupImpl extends MusicBrainzLookup implements ReleaseLookup {

	private static final Logger LOG = Logger.getLogger(MbIdReleaseLookupImpl.class);
	public static final String INC_RELEASE_GROUPS = "release-groups";
	public static final String INC_ARTISTS = "artists";
	public static final String INC_RECORDINGS = "recordings";

	/**
	 * One cache is shared by all instances; the XPath selects the release element directly under
	 * the metadata root.
	 */
	private final static LoadingCache<MusicBrainzResultCache.CacheEntry, Option<Release>> releaseCache = MusicBrainzResultCache.buildOptional("/pre:metadata/pre:release", Release.class);

	private final String releaseId;
	private final Set<String> inc;

	public MbIdReleaseLookupImpl(final HttpClientConfiguration httpConfig,
			final String releaseId) {
		// The default includes are release-groups, artists and recordings.
		this(httpConfig, releaseId, ImmutableSet.of(INC_RELEASE_GROUPS, INC_ARTISTS, INC_RECORDINGS));
	}

	public MbIdReleaseLookupImpl(
			final HttpClientConfiguration httpConfig,
			final String releaseId, final Set<String> inc) {
		super(httpConfig);
		this.releaseId = releaseId;
		this.inc = inc;
	}

	@Override
	public Option<Release> execute() throws IOException {
		try {
			// The GetMethod is built when getMethodSupplier is called, before the cache is
			// checked, so it is built even when the cache hits.
			return releaseCache.get(MusicBrainzResultCache.cacheEntry(releaseId, getMethodSupplier()));
		} catch (ExecutionException e) {
			// Only an IOException cause is rethrown as itself, which keeps execute's declared
			// IOException meaningful to callers.
			if (e.getCause() instanceof IOException) {
				LOG.error("Caught " + e.getClass().getSimpleName() + " will rethrow as " + IOException.class.getSimpleName());
				throw (IOException) e.getCause();
			}
			LOG.error("Unexpected exception", e);
			throw Throwables.propagate(e);
		}
	}

	@Override
	protected String createQuery() {
		// For example, the default includes sort to
		// "release/<id>?inc=artists+recordings+release-groups"; sorting keeps the URL stable
		// whatever the set's iteration order.
		return lookup(new StringBuilder("release/")
		.append(releaseId)
		.append("?inc=")
		.append(
				Joiner.on("+").join(Ordering.natural().sortedCopy(inc))
				)
				.toString());
	}

}
