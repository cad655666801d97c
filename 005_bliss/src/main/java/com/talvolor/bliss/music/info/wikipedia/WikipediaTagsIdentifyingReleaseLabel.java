/*
 * Identifies a release by its tags and fetches its album information from DBpedia. retrieve wraps
 * the static WikipediaAlbumSelectSet.getQueries in an UnfilteredQuerySource, along with a supplier
 * of new Wikipedia query contexts and the caller's HTTP configuration. The same title-and-artist
 * SPARQL query then runs without building a select set.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.QuerySource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.common.IdentifyingLabel;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.bliss.music.info.common.UnfilteredQuerySource;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Label describing a release by its grouping of tracks referred to as tags.
 */
public class WikipediaTagsIdentifyingReleaseLabel extends IdentifyingLabel<AlbumInfo> {
	/**
	 * This is the release whose album title and artist drive the query; it is held as passed in.
	 */
	private final ReleaseDescription release;

	public WikipediaTagsIdentifyingReleaseLabel(final ReleaseDescription release) {
		this.release = release;
	}

	public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query, HttpClientConfiguration httpConfig) {
		return query.execute((QuerySource) new UnfilteredQuerySource<WikipediaQueryContext, AlbumInfo>(
				new Supplier<WikipediaQueryContext>() {

					public WikipediaQueryContext get() {
						return XmlHttpQueryContexts.newWikipediaContext();
					}
				}, httpConfig,
				new Function<QueryParams, List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>>>() {
					public List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>> apply(
							QueryParams params) {
						// Takes the properties and the HTTP configuration from the QueryParams it
						// receives. It gets an empty list back when the release has no album or
						// has a placeholder artist.
						return WikipediaAlbumSelectSet.getQueries(release, params.props, params.httpConfig);
					}
				}));
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
			   append(release).
			   toString();
	}
}
