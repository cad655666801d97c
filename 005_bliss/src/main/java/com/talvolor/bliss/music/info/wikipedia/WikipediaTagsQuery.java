/*
 * Runs an HTTP GET against a fixed URI and turns the matching SPARQL result nodes into AlbumInfo
 * objects. execute builds a configured GetMethod and wraps the request in a BaseMethodExecutor.
 * That executor downloads the response, selects every a:result node, and passes the nodes through
 * RankAndFilterResults and then CONVERT_NODELIST_TO_ALBUM_INFOS. blockAndExecute runs the executor
 * with a 10000 ms client-side timeout while holding the class lock, so queries of one class take
 * turns on the shared HTTP_CLIENT.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.TaggedQuery;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.concurrent.UncheckedInterruptedException;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.util.HttpClientBroker;
import com.talvolor.xml.NodeFunctions;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WikipediaTagsQuery extends
		TaggedQuery<WikipediaQueryContext, AlbumInfo> {

	/**
	 * Keeps only the result nodes whose name or label binding comes close enough to the album
	 * name, then orders the nodes that pass by a value computed from the album name and the name
	 * binding.
	 */
	protected final class RankAndFilterResults implements
	Function<NodeList, Iterable<Node>> {
		private final String albumName;

		public RankAndFilterResults(String albumNameUsedForQuery) {
			albumName = albumNameUsedForQuery;
		}

		@Override
		public Iterable<Node> apply(NodeList from) {
			final Function<Node, String> nodeToNameFunc = NodeFunctions.xpathTextContent(SparqlNamespaceContext.INSTANCE,
					"a:binding[@name=\"name\"]/a:literal");
			final Function<Node, String> nodeToLabelFunc = NodeFunctions.xpathTextContent(SparqlNamespaceContext.INSTANCE,
					"a:binding[@name=\"label\"]/a:literal");
			// Sort key: the text of the name binding fed through
			// StringFunctions.levenshteinDifference for the album name; Ordering.natural sorts by
			// the natural order of that String result.
			final Function<Node, String> albumNameForSortingFunc = Functions
					.compose(StringFunctions.levenshteinDifference(albumName), nodeToNameFunc);

			Ordering<Node> naturalOrder = Ordering.natural().onResultOf(
					albumNameForSortingFunc);
			Iterable<Node> iterable = NodeLists.iterable(from);
			// A node passes if either binding satisfies albumNameMatchesEnough, so a node whose
			// name misses but whose label matches is still kept.
			Iterable<Node> filtered = Iterables.filter(iterable,
					new Predicate<Node>() {
				@Override
				public boolean apply(Node from) {
					String name = nodeToNameFunc.apply(from);
					String label = nodeToLabelFunc.apply(from);
					if (MusicTagUtils.albumNameMatchesEnough(albumName,
							name)
							|| MusicTagUtils.albumNameMatchesEnough(
									albumName,
									label)) {
						return true;
					} else {
						return false;
					}
				}
			});
			// sortedCopy runs the lazy filter once, here, and returns a new sorted list; if no
			// node matches, the list is empty.
			Iterable<Node> sortedCopy = naturalOrder.sortedCopy(filtered);
			return sortedCopy;
		}
	}

	private static final Logger LOG = Logger.getLogger(WikipediaTagsQuery.class);
	/**
	 * Package visible and also used by WikipediaUriQuery, so both query types share this client's
	 * connections.
	 */
	static final HttpClient HTTP_CLIENT = HttpClientBroker.multiThreadedClient();
	private final String queryUri;

	public WikipediaTagsQuery(Property<?>[] props, String uri,
			String albumNameUsedForQuery, double score,
			HttpClientConfiguration httpClientConfig) {
		super(props, albumNameUsedForQuery, score, httpClientConfig);
		this.queryUri = uri;
	}

	/**
	 * The copy keeps the URI, album name, score and HTTP config; because equals compares only the
	 * URI, the copy equals this query.
	 */
	public XmlHttpQuery<WikipediaQueryContext, AlbumInfo> forProperties(
			Property<?>[] properties) {
		return new WikipediaTagsQuery(properties, queryUri,
				albumNameUsedForQuery(), getScore(), httpConfig());
	}

	/**
	 * Each call creates and configures a new GetMethod, so no two executions share a method
	 * object.
	 */
	public GetMethod getMethod() {
		GetMethod getMethod = new GetMethod(queryUri);
		configure(getMethod);
		return getMethod;
	}

	/**
	 * The context argument is ignored; the result depends only on this query's URI, properties and
	 * album name.
	 */
	@Override
	public Iterable<AlbumInfo> execute(WikipediaQueryContext ctx)
	throws IOException, InformationSourceException {
		return getAlbumInfo();
	}

	/**
	 * A null result becomes an empty set, and an InterruptedException is rethrown unchecked
	 * because execute cannot declare it. The finally releases the connection on every exit path,
	 * including failures raised by blockAndExecute.
	 */
	private Collection<AlbumInfo> getAlbumInfo() throws IOException,
	InformationSourceException {
		GetMethod method = getMethod();
		try {
			final Collection<AlbumInfo> result = executeMethod(method);
			return result == null ? Collections.<AlbumInfo> emptySet() : result;
		} catch (InterruptedException e) {
			throw new UncheckedInterruptedException(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * An instance field rather than a static one because it reads this query's properties and HTTP
	 * config. It keeps the ranked order of its input and drops any node the parser returns null
	 * for.
	 */
	protected final Function<Iterable<Node>, Collection<AlbumInfo>> CONVERT_NODELIST_TO_ALBUM_INFOS = new Function<Iterable<Node>, Collection<AlbumInfo>>() {
		@Override
		public Collection<AlbumInfo> apply(Iterable<Node> from) {
			List<AlbumInfo> infos = Lists.newArrayList();
			for (Node release : from) {
				final AlbumInfo albumInfo = toAlbumInfo(getProps(),
						release, httpConfig());
				if (albumInfo != null)
					infos.add(albumInfo);
			}
			return infos;
		}
	};

	/**
	 * Ranking runs first and conversion second; no request is sent until blockAndExecute runs the
	 * executor.
	 */
	protected Collection<AlbumInfo> executeMethod(GetMethod method)
	throws InformationSourceException, IOException, InterruptedException {
		return blockAndExecute(
				method,
				10000,
				executeMethod(Functions.compose(CONVERT_NODELIST_TO_ALBUM_INFOS,
						new RankAndFilterResults(
								albumNameUsedForQuery())), method));
	}

	protected AlbumInfo toAlbumInfo(Property<?>[] props, Node release,
			HttpClientConfiguration httpClientConfig) {
		WikipediaAlbumInfoParser releaseAlbumParser = new WikipediaAlbumInfoParser();
		AlbumInfo albumInfo = releaseAlbumParser.parse(release, 1.0, props,
				httpClientConfig);
		return albumInfo;
	}

	/**
	 * The returned executor does the network and XML work only when it is run. Thread.interrupted
	 * is checked before the request and again after parsing; each check clears the flag and stops
	 * the work before a download starts or before results are converted. XPath and XML failures
	 * become DbpediaException, and the finally releases the connection whatever happens.
	 */
	protected MethodUtils.BaseMethodExecutor<Collection<AlbumInfo>> executeMethod(
			final Function<NodeList, Collection<AlbumInfo>> function,
			final GetMethod method) {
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
					HTTP_CLIENT.executeMethod(method);
					if (LOG.isDebugEnabled()) {
						LOG.debug(method.getResponseBodyAsString());
					}
					XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(
							method);
					xpath.setNamespaceContext(SparqlNamespaceContext.INSTANCE);
					// Selects every a:result element, resolving the a prefix through
					// SparqlNamespaceContext; RankAndFilterResults reads its bindings relative to
					// each of these nodes.
					NodeList candidateFiles = xpath.query("//a:result");
					if (LOG.isDebugEnabled()) {
						LOG.debug("Result for " + albumNameUsedForQuery() + ": "
								+ NodeLists.toString(candidateFiles));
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

	/**
	 * Locks on the runtime class object, so all instances of one class wait for each other, and
	 * each holds the lock for up to the timeout. A TimeoutException or ExecutionException is
	 * rethrown as InformationSourceException carrying the request URI.
	 */
	protected Collection<AlbumInfo> blockAndExecute(GetMethod method,
			int defaultTimeoutMillis,
			MethodUtils.BaseMethodExecutor<Collection<AlbumInfo>> executeMethod)
	throws IOException, InformationSourceException, InterruptedException {
		synchronized (getClass()) {
			try {
				return MethodUtils.executeMethodWithClientSideTimeout(
						defaultTimeoutMillis, executeMethod);
			} catch (TimeoutException e) {
				throw new InformationSourceException("Timed out while querying "
						+ method.getURI(), e);
			} catch (ExecutionException e) {
				throw new InformationSourceException(
						"Problem when querying DBPedia with "
						+ method.getURI().toString(), e);
			}
		}
	}

	/**
	 * Equality and hashing use only queryUri, so queries that differ in properties, album name or
	 * score still compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WikipediaTagsQuery)) {
			return false;
		}
		WikipediaTagsQuery compare = (WikipediaTagsQuery) obj;
		return new EqualsBuilder().append(this.queryUri,
				compare.queryUri).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(queryUri).toHashCode();
	}
}
