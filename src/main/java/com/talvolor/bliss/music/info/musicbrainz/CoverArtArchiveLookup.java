/*
 * Looks up cover images for a MusicBrainz release id in the Cover Art Archive. It fetches the
 * release's JSON listing and keeps only the images flagged as front. If the filter will not
 * filter, it returns the first front image at once. Otherwise it checks each front image with a
 * HEAD request and offers the reachable ones to the filter, one at a time. Every request runs on
 * one static HTTP client and is released in a finally block. HTTP, IO and JSON failures are logged
 * and produce an empty array rather than null.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultFactories;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultFunctions;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;
import com.talvolor.util.HttpClientBroker;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class CoverArtArchiveLookup {
    private static final Logger LOG = Logger.getLogger(CoverArtArchiveLookup.class);
    /**
     * One client shared by every instance; releasing each method after use hands its connection
     * back to this client.
     */
    private static final HttpClient httpClient = HttpClientBroker.multiThreadedClient();
    private final HttpClientConfiguration httpConfig;

    public CoverArtArchiveLookup(HttpClientConfiguration httpConfig) {
        this.httpConfig = httpConfig;
    }

    public ImageInfo[] getCoverImages(String mbid, Property<Iterable<CoverArtResult>> filter) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Looking up for " + mbid);
        }
        final String url = "http://coverartarchive.org/release/" + mbid + "/";
        final HttpMethod method = createGetMethod(url);

        try {
            final int executeMethod = httpClient.executeMethod(method);
            // Only a 200 response is parsed; any other status, such as 404, leaves the switch and
            // ends in the empty array below.
            switch (executeMethod) {
                case HttpStatus.SC_OK: return parseImagesFromJson(method, filter);
            }
        } catch (HttpException e) {
            LOG.warn("HTTP problem when calling " + url, e);
        } catch (IOException e) {
            LOG.warn("Failed to call " + url, e);
        } catch (JsonSyntaxException | JsonIOException e) {
            LOG.warn("Unreadable response from " + url, e);
        } finally {
            // Runs after parseImagesFromJson has finished reading the body, and also on every
            // error path.
            method.releaseConnection();
        }

        return new ImageInfo[0];
    }

    private HttpMethod createGetMethod(String url) {
        return new GetMethod(url);
    }

    private ImageInfo[] parseImagesFromJson(HttpMethod method, Property<Iterable<CoverArtResult>> filter) throws JsonIOException, JsonSyntaxException, IOException {
        // Gson fills the private fields of CoverArtArchiveRecord and Image by matching JSON key
        // names, so renaming those fields changes what gets read.
        final CoverArtArchiveRecord caaRelease = new Gson().fromJson(new InputStreamReader(method.getResponseBodyAsStream()), CoverArtArchiveRecord.class);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Results for " + method.getURI().toString() + " " + caaRelease);
        }

        // Keeps only images whose front flag is true, in the order the response lists them.
        final Iterable<Image> frontCovers = Iterables.filter(ImmutableList.copyOf(caaRelease.images), ImagePredicates.IS_FRONT);
        for (final Image image : frontCovers) {
            // With no filtering wanted, the first front image becomes a definite remote result
            // with no reachability check, so this branch returns at most one image.
            if (!filter.willFilter()) {
            return new ImageInfo[]{
                    CoverArtResultFunctions.IMAGE_INFO.apply(
                            CoverArtResultFactories.definite().createCoverArtResult(ImmutableImageInfo.remote(
                                    CoverArtLocations.createCacheingQuietly(image.image, httpConfig)))) };
            }

            // Check the image is reachable before offering it to the filter
            final HttpMethod fetchImage = new HeadMethod(image.image);
            try {
                // HEAD fetches only the status, which shows whether the image URL is reachable
                // before the filter sees it.
                final int headMethod = httpClient.executeMethod(fetchImage);
                switch (headMethod) {
                    case HttpStatus.SC_OK:
                        // The filter receives a one-element list for this image; none from the
                        // filter is treated like an empty result.
                        final Option<Iterable<CoverArtResult>> coverArt = filter.filter(ImmutableList.of(
                            CoverArtResultFactories.definite().createCoverArtResult(
                                    ImmutableImageInfo.remote(
                                            CoverArtLocations.createCacheingQuietly(image.image, httpConfig)))));

                        final Iterable<? extends CoverArtResult> coverArtResult = coverArt.getOrElse(ImmutableList.<CoverArtResult>of());
                        // A non-empty result returns every accepted entry as ImageInfo. An empty
                        // one falls through into the continue below and moves on to the next front
                        // image.
                        if (!Iterables.isEmpty(coverArtResult)) {
                            return Iterables.toArray(Iterables.transform(coverArtResult, CoverArtResultFunctions.IMAGE_INFO), ImageInfo.class);
                        }

                    case HttpStatus.SC_NOT_FOUND:
                    // 404 and every other status skip this image.
                    default: continue;
                }
            } finally {
                // Released before the next loop pass, so each HEAD request gives its connection
                // back.
                fetchImage.releaseConnection();
            }
        }

        // Reached when there are no front images, or when none was reachable and accepted by the
        // filter.
        return new ImageInfo[0];
    }

    private static final class ImagePredicates {
        public static final Predicate<Image> IS_FRONT = new Predicate<Image>() {
            @Override public boolean apply(Image input) {
                return input.front;
            }
        };
    }
    
    /**
     * Gson target for the release listing; toString prints only the images.
     */
    public static class CoverArtArchiveRecord {
        private String release;
        private Image[] images;

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append(images)
                .toString();
        }
    }

    /**
     * One entry of the listing: image is the URL used both for the HEAD check and for the result
     * location, and front drives selection.
     */
    public static class Image {
        private boolean approved;
        private String image;
        private String [] types;
        private boolean front;
        private boolean back;

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append(image)
                .append(types)
                .toString();
        }
    }
}
