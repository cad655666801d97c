/*
 * Turns a cover-art file name taken from a SPARQL literal into cover-art results by asking the
 * Wikipedia API for that file's image info. transform builds the API URL, and getImageInfos
 * fetches it and selects the ii elements under a lock shared by every instance. The url, height
 * and width attributes of each ii element become one result with score 1.0. Fetch, parse, query
 * and URL failures are logged and give an empty list, while an interruption propagates unchecked.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.CacheRemoteUrlCoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableCoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;
import com.talvolor.concurrent.UncheckedInterruptedException;
import com.talvolor.util.UrlUtils;
import com.talvolor.xml.XPathQueryableFromUrl;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class CoverArtAlbumInfoTransformer implements AlbumInfoTransformer<Iterable<CoverArtResult>> {

    private static final Logger LOG = Logger.getLogger(CoverArtAlbumInfoTransformer.class);
    /**
     * Static, so fetches from all instances are serialized: at most one image-info request runs at
     * a time per loaded class.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    private final HttpClientConfiguration httpConfig;

    CoverArtAlbumInfoTransformer(HttpClientConfiguration httpClientConfiguration) {
        this.httpConfig = httpClientConfiguration;
    }

    @Override
	public Iterable<CoverArtResult>  transform(Node release) {
        // The literal's text is used as the file name. For Cover.jpg the URL ends with titles=File
        // followed by the encoded form of :Cover.jpg, and iiprop asks for url and size.
        String filename = release.getTextContent();


        //rather than storing the urls and image info in the element text content, wikipedia stores it in the attributes
        //so we'll support it all here ...
        String url = new StringBuilder("http://en.wikipedia.org/w/api.php?format=xml&action=query&prop=imageinfo&iiprop=")
                .append(UrlUtils.encodeQuietly("url|size"))
                .append("&titles=File")
                .append(UrlUtils.encodeQuietly(":"+filename))
                .toString();
        try {
            NodeList imageInfoElements = getImageInfos(url);
            // Results are collected in the document order of the ii elements.
            List<CoverArtResult> unfiltered = Lists.newArrayList();
            for (int i=0; i<imageInfoElements.getLength(); i++) {
                Node ii = imageInfoElements.item(i);

                String iiUrl = ii.getAttributes().getNamedItem("url").getTextContent();
                String heightString = ii.getAttributes().getNamedItem("height").getTextContent();
                String widthString = ii.getAttributes().getNamedItem("width").getTextContent();

                if (url != null && heightString != null && widthString != null) {
                    CacheRemoteUrlCoverArtLocation coverArtLoc = new CacheRemoteUrlCoverArtLocation(new URL(iiUrl), httpConfig);
                    // Height and width are kept as BigDecimal exactly as written. A non-numeric
                    // value throws NumberFormatException, which none of the catch clauses below
                    // handle.
                    BigDecimal height = new BigDecimal(heightString);
                    BigDecimal width = new BigDecimal(widthString);
                    ImmutableImageInfo imageInfo = new ImmutableImageInfo(coverArtLoc, height, width);
                    // Every result gets the same fixed score of 1.0.
                    ImmutableCoverArtResult coverArtResult = new ImmutableCoverArtResult(imageInfo, 1.0d);
                    unfiltered.add(coverArtResult);
                }
            }
            // Reached only if every element converted. An exception partway through discards the
            // results already collected and falls through to the empty list.
            return unfiltered;
        } catch (MalformedURLException e) {
            // A malformed image URL from any single element also lands here, so one bad entry
            // empties the whole result.
            LOG.error("Failed to query Wikipedia with URL: " + url, e);
        } catch (XPathExpressionException e) {
            LOG.error("Failed to get image infos from because the XPath expression was wrong: " + url, e);
        } catch (SAXException e) {
            LOG.error("Failed to parse XML from " + url, e);
        } catch (IOException e) {
            LOG.error("Failed to retrieve XML from " + url, e);
        } catch (ParserConfigurationException e) {
            LOG.error("XML parser was not configured", e);
        }
        return Collections.emptyList();
    }

    /**
     * Checks for interruption before waiting on the lock and holds the lock only while fetching
     * and querying. The finally block releases it even when the fetch or the query throws.
     */
    private NodeList getImageInfos(String url) throws MalformedURLException, SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        if (Thread.interrupted()) {
            throw new UncheckedInterruptedException();
        }

        try {
            LOG.info("Acquiring wikipedia lock");
            // lockInterruptibly lets a thread queued behind a slow fetch stop waiting when
            // interrupted. The interruption is then rethrown unchecked, and the lock is not held.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            LOG.info("Interrupted when waiting to process image info. Will return no image info.");
            throw new UncheckedInterruptedException(e);
        }
        try {
            XPathQueryableFromUrl imageInfoQuery = new XPathQueryableFromUrl(new URL(url), httpConfig);
            // Matches ii elements at any depth of the API response.
            return imageInfoQuery.query("//ii");
        } finally {
            lock.unlock();
        }
    }
}
