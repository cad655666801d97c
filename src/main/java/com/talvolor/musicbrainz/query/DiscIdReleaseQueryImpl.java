/*
 * Looks up the releases attached to a disc ID and turns the XML response into Release objects.
 * createQuery builds the lookup URL, and createGetMethod in MusicBrainzCall turns it into a
 * configured GET. execute runs that GET through MusicBrainzUtils.blockAndExecute, selects every
 * release element with XPath and unmarshals each one through JaxbUtils. XPath, DOM, SAX and parser
 * set-up failures are rethrown as MusicBrainzException.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.musicbrainz.MusicBrainzAndTalvolorNamespaceContext;
import com.talvolor.musicbrainz.MusicBrainzException;
import com.talvolor.musicbrainz.MusicBrainzUtils;
import com.talvolor.musicbrainz.Release;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class DiscIdReleaseQueryImpl extends MusicBrainzLookup implements ReleaseQuery {

	private static final Logger LOG = Logger.getLogger(DiscIdReleaseQueryImpl.class);
	private final String discId;

	public DiscIdReleaseQueryImpl(final HttpClientConfiguration httpConfig,
			final String discId) {
		super(httpConfig);
		this.discId = discId;
	}

	@Override
	public Iterable<Release> execute() throws IOException {
		GetMethod getMethod = createGetMethod();
		Iterable<Release> results = MusicBrainzUtils.blockAndExecute(getMethod, 10000, new MethodUtils.BaseMethodExecutor<Iterable<Release>>(getMethod) {
			@Override
			public Iterable<Release> execute() throws Exception {
				XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(getMethod);
				try {
					// The "pre" prefix in the query on the next line is resolved through this
					// namespace context, so it must be set before any query runs.
					xpath.setNamespaceContext(MusicBrainzAndTalvolorNamespaceContext.INSTANCE);
					// "//" matches release elements at any depth in the response, not only direct
					// children of the root.
					NodeList candidateReleases = xpath.query("//pre:release");

					if (LOG.isDebugEnabled()) {
						LOG.debug("Release results for disc TOC " + discId + ": " + NodeLists.toString(candidateReleases));
					}
					List<Release> releases = Lists.newArrayList();
					// The list keeps the NodeList's document order; no match gives an empty list,
					// not null.
					for (int i = 0; i < candidateReleases.getLength(); ++i) {
						Node item = candidateReleases.item(i);
						// A JAXBException from unmarshalling is not caught below; it leaves this
						// execute, which declares Exception.
						Release unmarshall = JaxbUtils.unmarshall(item, Release.class);
						releases.add(unmarshall);
					}
					return releases;
				} catch (XPathExpressionException e) {
					throw new MusicBrainzException("XPath was not valid", e);
				} catch (DOMException e) {
					//deal with this exception type specifically
					throw new MusicBrainzException("Failed to parse XML", e);
				} catch (SAXException e) {
					throw new MusicBrainzException("Failed to parse XML", e);
				} catch (ParserConfigurationException e) {
					throw new MusicBrainzException("Failed to setup XML parser", e);
				}
			}
		});
		// A null from blockAndExecute is replaced with an empty immutable list, so callers never
		// receive null.
		return results != null ? results : ImmutableList.<Release>of(); 
	}

	@Override
	protected String createQuery() {
		return discQuery(discId);
	}

	/**
	 * For example, discQuery("abc") gives the lookup endpoint followed by
	 * "discid/abc?inc=release-groups+artists+recordings+url-rels+labels+artist-credits". discNum
	 * is appended as given, without escaping.
	 */
	static String discQuery(final String discNum) {
		return lookup(new StringBuilder("discid/")
		.append(discNum)
		.append("?inc=release-groups+artists+recordings+url-rels+labels+artist-credits")
		.toString());
	}
}
