/*
 * Checks that AggregateLookupStrategy, asked to look up by one child's name, hands that child a
 * query whose album is the very release description it was given.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import static org.junit.Assert.assertSame;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AggregateLookupStrategyTest {

	@Test
	public void namedChildIsAskedAboutTheGivenRelease() throws Exception {
		final List<AlbumQuery> asked = new ArrayList<AlbumQuery>();
		// A child that records each query it receives and returns no results; its name comes from
		// DefaultWebLookupStrategy.
		DefaultWebLookupStrategy child = new DefaultWebLookupStrategy() {
			@Override
			public Iterable<CoverArtResult> lookupResults(AlbumQuery query, HttpClientConfiguration httpConfig) {
				asked.add(query);
				return ImmutableList.of();
			}
		};
		ReleaseDescription release = ReleaseDescriptions.justAlbum(new AlbumBuilder().name("Northern Lights").artist("The Aurora Ensemble").buildEager());

		// No constraints are passed, together with HttpClientConfigurations.nullConfig(), and the
		// recording child ignores the configuration it gets.
		new AggregateLookupStrategy(child).lookupResults(child.getName(), release, new CoverArtConstraints[0], HttpClientConfigurations.nullConfig());

		// assertSame checks identity: the release must arrive as the same object.
		assertSame(release, asked.get(0).album);
	}
}
