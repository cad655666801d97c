/*
 * Searches releases by album name. The search URL is built from the escaped name, an optional
 * subclass clause and a result limit, and the GET is run through MusicBrainzUtils.blockAndExecute.
 * The XML reply is then filtered by title with an XPath function bound to the album name, and each
 * match is unmarshalled into a Release. Subclasses change only the extra clause, through
 * getQueryStringExtra. Equality and hash code are taken from the built query, the function
 * resolver and the limit.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.musicbrainz.MusicBrainzAndTalvolorNamespaceContext;
import com.talvolor.musicbrainz.MusicBrainzException;
import com.talvolor.musicbrainz.MusicBrainzUtils;
import com.talvolor.musicbrainz.Release;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.SingleFunctionResolver;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The constructor is protected, so each concrete subclass decides what extra clause, if any,
 * follows the album name.
 */
public abstract class AlbumNameReleaseQuery extends MusicBrainzQuery implements ReleaseQuery {
    private static final Logger LOG = Logger.getLogger(AlbumNameReleaseQuery.class);
    /**
     * Used twice: in the search text sent to the server, and through the resolver to filter the
     * releases that come back.
     */
    private final String albumName;
    /**
     * Sent unchanged as the server's limit parameter; the title filter below can leave fewer
     * releases than this.
     */
    private final int limit;

    protected AlbumNameReleaseQuery(HttpClientConfiguration httpConfig, String albumName, int limit) {
        super(httpConfig);
        this.albumName = albumName;
        this.limit = limit;
    }
    
    @Override
    public Iterable<Release> execute() throws IOException {
        GetMethod getMethod = createGetMethod();
        // The executor works on the same getMethod. If blockAndExecute gives back null, that is
        // turned into an empty list further down.
        Iterable<Release> results = MusicBrainzUtils.blockAndExecute(getMethod, 10000, new MethodUtils.BaseMethodExecutor<Iterable<Release>>(getMethod) {
            
            @Override
            public Iterable<Release> execute() throws Exception {
                // A method that was never sent has no body to parse, so an empty result with a
                // warning is returned instead of failing.
                if ( !getMethod.hasBeenUsed() ) {
                    LOG.warn(getMethod.getClass().getSimpleName() + " was not executed, will return zero results");
                    return ImmutableList.of();
                } else {
                    XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(getMethod);

                    try {
                        // The namespace context and the function resolver must both be set before
                        // querying, or the pre: and talvolor: names in the expression cannot
                        // resolve.
                        xpath.setNamespaceContext(MusicBrainzAndTalvolorNamespaceContext.INSTANCE);
                        xpath.setFunctionResolver(getXpathFunctionResolver());
                        // The server's results are filtered again here. Only releases whose title
                        // passes talvolor:equals-ignore-disc-number for this album name are kept.
                        NodeList candidateReleases = xpath.query("/pre:metadata/pre:release-list/pre:release[talvolor:equals-ignore-disc-number(pre:title)]");

                        if ( LOG.isDebugEnabled() ) {
                            LOG.debug("Release results for " + albumName + ": " + NodeLists.toString(candidateReleases));
                        }
                        // Nodes are unmarshalled in document order, so the list keeps the order of
                        // releases in the reply.
                        List<Release> releases = Lists.newArrayList();
                        for ( int i=0; i<candidateReleases.getLength(); i++ ) {
                            releases.add(JaxbUtils.unmarshall(candidateReleases.item(i), Release.class));
                        }

                        return releases;
                    } catch (XPathExpressionException e) {
                        // Each checked XML or XPath failure is rethrown as MusicBrainzException,
                        // so callers handle a single exception type.
                        throw new MusicBrainzException("XPath was not valid", e);
                    } catch (DOMException e) {
                        throw new MusicBrainzException("Failed to parse XML", e);
                    } catch (SAXException e) {
                        throw new MusicBrainzException("Failed to parse XML", e);
                    } catch (ParserConfigurationException e) {
                        throw new MusicBrainzException("Failed to setup XML parser", e);
                    }
                }
            }
        });
        // Callers never receive null; a null from blockAndExecute becomes an empty immutable list.
        return results != null ? results : ImmutableList.<Release>of();
    }
    
    /**
     * A new resolver is built on each call, binding the function name to a matcher for this album
     * name. equals and hashCode call this method too.
     */
    protected XPathFunctionResolver getXpathFunctionResolver() {
        return new SingleFunctionResolver(EqualsToleratingDiscNumberArtifact.name, new EqualsToleratingDiscNumberArtifact(albumName));
    }
    
    @Override
    protected String createQuery() {
        // For example, an album name plus an extra clause gives query("release/?query=release:" +
        // escaped name + extra + "&type=xml&limit=" + limit).
        return query("release/?query=release:" + getQueryString() + "&type=xml&limit=" + limit);
    }
    
    /**
     * Only the album name is escaped and encoded here. The subclass fragment is appended as it
     * comes, so it must already be encoded.
     */
    private String getQueryString() { 
        return QueryUtils.escapeLuceneAndEncode(albumName) + getQueryStringExtra();
    }
    
    /**
     * Hook for subclasses. Returning an empty string adds no clause to the query.
     */
    protected String getQueryStringExtra() {
        return "";
    }
    
    /**
     * Uses the same three inputs as equals, so queries that compare equal also hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(createQuery())
                                    .append(getXpathFunctionResolver())
                                    .append(limit)
                                    .toHashCode();
    }
    
    /**
     * Any two subclasses can compare equal. For example, an artist query with an empty artist name
     * builds the same URL and resolver input as a name-only query with the same album and limit.
     */
    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof AlbumNameReleaseQuery) ) {
            return false;
        }
        AlbumNameReleaseQuery compare = (AlbumNameReleaseQuery)obj;
        return new EqualsBuilder().append(compare.limit, limit)
                                  .append(compare.createQuery(), createQuery())
                                  .append(compare.getXpathFunctionResolver(), getXpathFunctionResolver())
                                  .isEquals();
    }
    
}
