/*
 * Supplies the Wikipedia-specific parts of a MusicInfoLookupStrategy: a name, a
 * WikipediaInformationSource, a retrieval for one release and a fixed order value.
 */
package com.talvolor.bliss.policy.coverart.lookup.wikipedia;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.wikipedia.WikipediaInformationSource;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.MusicInfoLookupStrategy;

import org.apache.log4j.Logger;

@Component
public class WikipediaCoverArtLookupStrategy extends MusicInfoLookupStrategy implements WebCoverArtLookupStrategy {
	/**
	 * Public constant that getName returns.
	 */
	public static final String NAME = "Wikipedia";

	final static Logger LOG = Logger.getLogger(WikipediaCoverArtLookupStrategy.class);

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected InformationSource createInformationSource() {
		return new WikipediaInformationSource();
	}

	@Override
	protected Iterable<AlbumInfo> retrieveFirstDefiniteResult(ReleaseDescription album, CoverArtConstraints[] constraints, HttpClientConfiguration httpConfig) {
		// Builds a query with albumQuery from the release, constraints and HTTP settings, applies
		// results(1), and passes it with the same httpConfig to a new WikipediaInformationSource;
		// createInformationSource constructs a fresh source on every call.
		return createInformationSource().retrieve(albumQuery(album, constraints, httpConfig).results(1), httpConfig);
	}

	@Override
	public byte getOrder() {
		// Fixed value, the same for every instance and call.
		return 20;
	}
}
