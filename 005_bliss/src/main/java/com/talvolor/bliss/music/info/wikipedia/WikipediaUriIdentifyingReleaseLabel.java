/*
 * Identifies a release by a URI and fetches its album information by running a caller-supplied
 * query through an UnfilteredQuerySource. That source gets a new WikipediaQueryContext from its
 * supplier. It builds its queries from WikipediaAlbumSelectSet.getDirectUrlQueries, using the
 * stored URI together with the properties and HTTP config found in each QueryParams.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.common.IdentifyingLabel;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.bliss.music.info.common.UnfilteredQuerySource;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class WikipediaUriIdentifyingReleaseLabel extends
		IdentifyingLabel<AlbumInfo> {

	private final URI uri;

	public WikipediaUriIdentifyingReleaseLabel(URI uri) {
		this.uri = uri;
	}

	/**
	 * The anonymous supplier and function both capture fields of this label, so the list of
	 * sub-queries depends only on this label's URI and on the params handed to the function.
	 */
	public Iterable<AlbumInfo> retrieve(final InfoQuery<AlbumInfo> query, final HttpClientConfiguration httpClientConfig) {
		/*
		 * This search does not filter results.
		 */
		return query.execute(new UnfilteredQuerySource<WikipediaQueryContext, AlbumInfo>(
				new Supplier<WikipediaQueryContext> () {
					@Override
					public WikipediaQueryContext get() {
						return XmlHttpQueryContexts.newWikipediaContext();
					}
				}, httpClientConfig, 
				new Function<QueryParams, List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>>>() {
					@Override
					public List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>> apply(
							QueryParams from) {
						return WikipediaAlbumSelectSet.getDirectUrlQueries(
								uri, from.props, from.httpConfig);
					}
				}));
	}

	/**
	 * Prints the short class name followed by the URI.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(uri).toString();
	}
}
