/*
 * Searches artists with a query made of parts joined by encoded spaces. The query is sent as an
 * HTTP GET with a fixed limit of 100, and every artist element in the XML reply is unmarshalled
 * into an Artist. The parts come from ArtistQueryBuilder, which refuses an empty list. Equality
 * and hash code depend only on the built query string.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.musicbrainz.Artist;
import com.talvolor.musicbrainz.MusicBrainzAndTalvolorNamespaceContext;
import com.talvolor.musicbrainz.MusicBrainzException;
import com.talvolor.musicbrainz.MusicBrainzUtils;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ArtistQuery extends MusicBrainzQuery {
    
    private static final Logger LOG = Logger.getLogger(ArtistQuery.class);
    
    /**
     * Joined in iteration order by getQueryString, with each part's toString giving its text.
     */
    private Collection<ArtistQueryPart> queryParts;
    
    /* package */ ArtistQuery(HttpClientConfiguration httpConfig, Collection<ArtistQueryPart> queryPart) {
        // Only code in this package can construct this class; ArtistQueryBuilder.createQuery
        // checks that the parts are not empty before calling it.
        super(httpConfig);
        queryParts = queryPart;
    }
    
    public Iterable<Artist> execute() throws IOException{
        GetMethod getMethod = createGetMethod();
        Iterable<Artist> results = MusicBrainzUtils.blockAndExecute(getMethod, 10000, new MethodUtils.BaseMethodExecutor<Iterable<Artist>>(getMethod) {
            @Override
            public Iterable<Artist> execute() throws Exception {
                // Unlike the album search, this parses without checking that the method ran and
                // applies no extra XPath filter, so every artist element in the list is returned.
                XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(getMethod);
                try {
                    xpath.setNamespaceContext(MusicBrainzAndTalvolorNamespaceContext.INSTANCE);
                    NodeList candidateArtists = xpath.query("/pre:metadata/pre:artist-list/pre:artist");
                    
                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug("Release results for " + getQueryString() + ": " + NodeLists.prettyPrint(candidateArtists));
                    }
                    
                    List<Artist> artists = Lists.newArrayList();
                    for ( int i=0; i<candidateArtists.getLength(); i++ ) {
                        artists.add(JaxbUtils.unmarshall(candidateArtists.item(i), Artist.class));
                    }
                    
                    // Artists come back in document order, one for each matched node.
                    return artists;
                } catch (XPathExpressionException e) {
                    throw new MusicBrainzException("XPath was not valid", e);
                } catch (DOMException e) {
                    throw new MusicBrainzException("Failed to parse XML", e);
                } catch (SAXException e) {
                    throw new MusicBrainzException("Failed to parse XML", e);
                } catch (ParserConfigurationException e) {
                    throw new MusicBrainzException("Failed to setup XML parser", e);
                }
            }
        });
        // A null from blockAndExecute becomes an empty immutable list, so callers never see null.
        return results != null ? results : ImmutableList.<Artist>of();
    }

    @Override
    protected String createQuery() {
        // The limit is fixed at 100 here rather than taken from the builder.
        return query("artist/?query=" + getQueryString() + "&type=xml" + "&limit=100");
    }
    
    protected String getQueryString() { 
        // For example, the parts sortname:A, OR and alias:B become sortname:A%20OR%20alias:B,
        // which reads as a space-separated Lucene expression once decoded.
        return Joiner.on("%20").join(queryParts);
    }
    
    protected String getQueryStringExtra() {
        return "";
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(createQuery())
                .toHashCode();
    }
    
    /**
     * Two artist queries are equal when they build the same URL, so the same parts in the same
     * order compare equal even when held in different collections.
     */
    @Override
    public boolean equals(Object obj) {
        if ( !(obj instanceof ArtistQuery) ) {
            return false;
        }
        ArtistQuery compare = (ArtistQuery)obj;
        return new EqualsBuilder().append(compare.createQuery(), createQuery())
                .isEquals();
    }

    
}
