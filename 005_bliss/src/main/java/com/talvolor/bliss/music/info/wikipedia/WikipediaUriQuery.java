/*
 * Fetches a fixed URI over HTTP and turns every a:result node in the response into an AlbumInfo,
 * without filtering or reordering by name. It follows the same path as WikipediaTagsQuery. execute
 * builds a configured GetMethod, an executor downloads the XML and queries it,
 * CONVERT_NODELIST_TO_ALBUM_INFOS parses each node, and blockAndExecute runs the executor under a
 * class-wide lock with a 10000 ms client-side timeout.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.BaseQuery;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.concurrent.UncheckedInterruptedException;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WikipediaUriQuery extends BaseQuery<WikipediaQueryContext, AlbumInfo> {

	private static final Logger LOG = Logger.getLogger(WikipediaUriQuery.class);
	private final String queryUri;

	public WikipediaUriQuery(Property<?>[] props, String queryUri,
			double score, HttpClientConfiguration httpClientConfig) {
		super(props, score, httpClientConfig);
		this.queryUri = queryUri;
	}

	/**
	 * The copy keeps the URI, score and HTTP config, and it equals this query because equality
	 * looks only at the URI.
	 */
	public XmlHttpQuery<WikipediaQueryContext, AlbumInfo> forProperties(
			Property<?>[] properties) {
		return new WikipediaUriQuery(properties, queryUri, getScore(), httpConfig());
	}

	public GetMethod getMethod() {
		GetMethod getMethod = new GetMethod(queryUri);
		configure(getMethod);
		return getMethod;
	}

	@Override
	public Iterable<AlbumInfo> execute(WikipediaQueryContext ctx)
	throws IOException, InformationSourceException {
		// The context argument is not used.
		return getAlbumInfo();
	}

	/**
	 * A null result becomes an empty set, interruption is rethrown unchecked, and the connection
	 * is released on every exit path.
	 */
	private Collection<AlbumInfo> getAlbumInfo()
	throws IOException, InformationSourceException {
		GetMethod method = getMethod();
		try {
			final Collection<AlbumInfo> result = executeMethod(method);
			return result == null
			? Collections.<AlbumInfo>emptySet()
					: result;
		} catch (InterruptedException e) {
			throw new UncheckedInterruptedException(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Converts the nodes in document order and skips any node the parser returns null for. It is
	 * an instance field because it reads this query's properties and HTTP config.
	 */
	protected final Function<NodeList, Collection<AlbumInfo>> CONVERT_NODELIST_TO_ALBUM_INFOS =
		new Function<NodeList, Collection<AlbumInfo>>() {
		@Override
		public Collection<AlbumInfo> apply(NodeList from) {
			List<AlbumInfo> infos = Lists.newArrayList();
			for (Node release : NodeLists.iterable(from)) {
				final AlbumInfo albumInfo = toAlbumInfo(getProps(),
						release, httpConfig());
				if (albumInfo != null)
					infos.add(albumInfo);
			}
			return infos;
		}
	};

	/**
	 * No request is sent until blockAndExecute runs the executor.
	 */
	protected Collection<AlbumInfo> executeMethod(GetMethod method) throws InformationSourceException, IOException, InterruptedException {
		return blockAndExecute(
				method, 
				10000,
				executeMethod(CONVERT_NODELIST_TO_ALBUM_INFOS, method));
	}

	/**
	 * Each node gets its own parser and a fixed score of 1.0, not this query's score.
	 */
	protected AlbumInfo toAlbumInfo(Property<?>[] props, Node release, HttpClientConfiguration httpClientConfig) {
		WikipediaAlbumInfoParser releaseAlbumParser = new WikipediaAlbumInfoParser();
		AlbumInfo albumInfo = releaseAlbumParser.parse(release, 1.0, props, httpClientConfig);
		return albumInfo;
	}

	/**
	 * The executor sends the request only when it is run, and it uses WikipediaTagsQuery's shared
	 * client. Thread.interrupted is checked before the request and after parsing; each check
	 * clears the flag and stops the work early. XML setup, parse and XPath failures become
	 * DbpediaException.
	 */
	protected MethodUtils.BaseMethodExecutor<Collection<AlbumInfo>> executeMethod(final Function<NodeList, Collection<AlbumInfo>> function, final GetMethod method) {
		return new MethodUtils.BaseMethodExecutor<Collection<AlbumInfo>>(method) {
			@Override
			public Collection<AlbumInfo> execute() throws Exception {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Executing: " + method.getURI().toString());
				}
				try {
					WikipediaTagsQuery.HTTP_CLIENT.executeMethod(method);
					if (LOG.isDebugEnabled()) {
						LOG.debug(method.getResponseBodyAsString());
					}
					XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(method);
					xpath.setNamespaceContext(SparqlNamespaceContext.INSTANCE);
					NodeList candidateFiles = xpath.query("//a:result");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Result for uri: " + NodeLists.toString(candidateFiles));
					}
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					return function.apply(candidateFiles);
				} catch (XPathExpressionException e) {
					throw new DbpediaException("XPath was not valid", e);
				} catch (DOMException e) {
					throw new DbpediaException("Failed to parse XML", e);
				} catch (SAXException e) {
					throw new DbpediaException("Failed to parse XML", e);
				} catch (ParserConfigurationException e) {
					throw new DbpediaException("Failed to setup XML parser", e);
				} finally {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Releasing connection");
					}
					method.releaseConnection();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Released connection");
					}
				}
			}
		};
	}

	protected Collection<AlbumInfo> blockAndExecute(GetMethod method, int defaultTimeoutMillis, MethodUtils.BaseMethodExecutor<Collection<AlbumInfo>> executeMethod) throws IOException, InformationSourceException, InterruptedException {
		// The lock is this runtime class's object, not WikipediaTagsQuery's, so the two query
		// types can run at the same time on the shared client. Instances of the same type wait
		// their turn.
		synchronized (getClass()) {
			try {
				return MethodUtils.executeMethodWithClientSideTimeout(defaultTimeoutMillis, executeMethod);
			} catch (TimeoutException e) {
				throw new InformationSourceException("Timed out while querying " + method.getURI(), e);
			} catch (ExecutionException e) {
				throw new InformationSourceException("Problem when querying DBPedia with " + method.getURI().toString(), e);
			}
		}
	}

	/**
	 * Only queryUri takes part in equals and hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WikipediaUriQuery)) {
			return false;
		}
		WikipediaUriQuery compare = (WikipediaUriQuery) obj;
		return new EqualsBuilder().append(this.queryUri, compare.queryUri)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(queryUri).toHashCode();
	}
}
