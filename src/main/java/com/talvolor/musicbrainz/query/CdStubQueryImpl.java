/*
 * Looks up CD stubs for a disc ID. It reuses the disc lookup URL built by DiscIdReleaseQueryImpl
 * and sends it as an HTTP GET through MusicBrainzUtils.blockAndExecute. It then selects every
 * cdstub element anywhere in the XML reply and unmarshals each one into a CdStub. XML and XPath
 * failures are rethrown as MusicBrainzException, and a null result becomes an empty list.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.musicbrainz.CdStub;
import com.talvolor.musicbrainz.MusicBrainzAndTalvolorNamespaceContext;
import com.talvolor.musicbrainz.MusicBrainzException;
import com.talvolor.musicbrainz.MusicBrainzUtils;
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

/* package */ class CdStubQueryImpl extends MusicBrainzLookup implements CdStubQuery {
    private static final Logger LOG = Logger.getLogger(CdStubQueryImpl.class);
    /**
     * Used both to build the lookup URL and to label the debug log.
     */
    private final String discId;
    
    public CdStubQueryImpl(HttpClientConfiguration httpConfig, String discId) {
        super(httpConfig);
        this.discId = discId;
    }
    
    @Override
    public Iterable<CdStub> execute() throws IOException{
        GetMethod getMethod = createGetMethod();
        // Unlike the album search, this does not check whether the method ran before parsing.
        Iterable<CdStub> results = MusicBrainzUtils.blockAndExecute(getMethod, 10000, new MethodUtils.BaseMethodExecutor<Iterable<CdStub>>(getMethod) {
            @Override
            public Iterable<CdStub> execute() throws Exception {
                XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(getMethod);
                try {
                    xpath.setNamespaceContext(MusicBrainzAndTalvolorNamespaceContext.INSTANCE);
                    // The // axis matches cdstub elements at any depth, so the result does not
                    // depend on where the reply nests them.
                    NodeList candidateStubs = xpath.query("//pre:cdstub");
                    
                    if ( LOG.isDebugEnabled() ) {
                        LOG.debug("CD stub results for disc ID " + discId + ": " + NodeLists.prettyPrint(candidateStubs));
                    }
                    
                    List<CdStub> cdStubs = Lists.newArrayList();
                    for ( int i=0; i<candidateStubs.getLength(); i++ ) {
                        Node item = candidateStubs.item(i);
                        // Each node is unmarshalled on its own, in document order.
                        CdStub unmarshall = JaxbUtils.unmarshall(item, CdStub.class);
                        cdStubs.add(unmarshall);
                    }
                    
                    return cdStubs;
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
        // A null from blockAndExecute becomes an empty immutable list.
        return results != null ? results : ImmutableList.<CdStub>of();
    }
    
    @Override
    protected String createQuery() {
        // Uses the same URL as the disc ID release lookup, so for a given disc ID both request the
        // same resource; this class keeps only its cdstub elements.
        return DiscIdReleaseQueryImpl.discQuery(discId);
    }
    
}
