/*
 * Looks up album cover art from a web release service by building up to two query URLs for a
 * release description and turning the JSON releases each one returns into cover-art results. One
 * URL is built from the album's tag data (title, artist, track names); the other is built from
 * audio fingerprints of the tracks when there are at least three. Each URL's query string is
 * posted as the request body to a fixed release endpoint. The response is read under a one-minute
 * limit and parsed as a JSON array of releases. URL creation, requests and parsing happen as the
 * returned iterables are walked, and results from both URLs are chained in order: tags first, then
 * fingerprints.
 */
package com.talvolor.bliss.policy.coverart.lookup.onemusicapi;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Albums;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.ApproximateCoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.DefaultWebLookupStrategy;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint$;
import com.talvolor.bliss.policy.tag.auto.Result;
import com.talvolor.bliss.policy.tag.auto.Success;
import com.talvolor.collections.CachingLazyIterable;
import com.talvolor.google.collections.StringFunctions;
import com.talvolor.onemusicapi.OneMusicApiDtoFunctions;
import com.talvolor.onemusicapi.Release;
import com.talvolor.scala.ScalaOption;
import com.talvolor.util.HttpURLConnectionUtils;
import com.talvolor.util.Option;
import com.talvolor.util.OptionPredicates;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Registered through the bnd component annotation, with both lookup-strategy properties set to
 * true.
 */
@Component(properties = {"rootLookupStrategy:Boolean=true", "primaryLookupStrategy:Boolean=true"})
public class OneMusicApiLookupStrategy extends DefaultWebLookupStrategy implements WebCoverArtLookupStrategy {

    private static final Logger LOG = Logger.getLogger(OneMusicApiLookupStrategy.class);
    // One limiter is shared by every request this instance makes; each guarded call runs on the
    // limiter's own thread, so it can be cut off after the time limit.
    private final TimeLimiter timeLimiter = new SimpleTimeLimiter();
    public static final String SERVER = "api.onemusicapi.com";
    public static final String VERSION = "20130307";
    // Plain-http path built from the server and version segments; createUrlFromParams appends "?"
    // and the encoded query to it.
    private static final String RELEASE_ENDPOINT = "http://" + SERVER + "/" + VERSION + "/release/";

    @Override
    public Iterable<CoverArtResult> lookupResults(final ReleaseDescription album, final CoverArtConstraints[] constraints, final HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {

        // Asks for up to 20 releases per request with no certainty floor; the limit applies to
        // each URL separately, not to the combined results.
        Iterable<java.net.URL> urls = createUrls(album, constraints, Tuple.create("minCertainty", "0"), Tuple.create("maxResultCount", "20"));
        return callAndParseResults(httpConfig, urls);
    }

    @Override
    public Option<CoverArtResult> lookupFirstDefiniteResult(final ReleaseDescription album, final CoverArtConstraints[] constraints, final CoverArtSizeConstraints sizeConstraints, final HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
        // Caps each request at 5 releases. Only the first result of the chained iterable is used,
        // so the tag-based URL, when present, decides the answer before fingerprints are
        // consulted.
        Iterable<java.net.URL> urls = createUrls(album, constraints, Tuple.create("maxResultCount", "5"));
        Iterable<CoverArtResult> callAndParseResults = callAndParseResults(httpConfig, urls);
        // isEmpty pulls the first element, which may fire one or both HTTP calls. None is returned
        // only when every URL gave no results or failed.
        if (!Iterables.isEmpty(callAndParseResults)) {
            return Option.some(callAndParseResults.iterator().next());
        }
        return Option.none();
    }

    // The order of the list fixes the query order: tag URL first, fingerprint URL second. With no
    // populated album and fewer than three tracks, the list is empty and no request is ever made.
    private Iterable<URL> createUrls(final ReleaseDescription album, final CoverArtConstraints[] constraints, final Tuple<String, String>... additionalParameters) {
        List<Supplier<URL>> urls = Lists.newArrayList();
        if (album.getAlbum().populated()) {
            // The tag URL is built here, right away; only the fingerprint URL is deferred.
            urls.add(Suppliers.ofInstance(createTagBasedUrl(album.getAlbum().get(), constraints, additionalParameters)));
        }
        // Fingerprinting needs at least three tracks; for example, an album with two tracks gets
        // only the tag-based query.
        if (Iterables.size(album.getTracks()) >= 3) {
            urls.add(new Supplier<URL>() {
                @Override
                public URL get() {
                    // Runs only when iteration reaches this element, so audio is fingerprinted
                    // only if the caller reads past the tag-based results. Because the transformed
                    // view recomputes on each pass, walking it again fingerprints again.
                    return createFingerprintBasedUrl(album.getTracks(), constraints, additionalParameters);
                }
            });
        }
        return Iterables.transform(urls, Suppliers.supplierFunction());
    }

    // Per-URL result lists are concatenated lazily in URL order and wrapped in a caching iterable.
    // A URL's request is issued only when iteration reaches it.
    protected Iterable<CoverArtResult> callAndParseResults(final HttpClientConfiguration httpConfig, Iterable<URL> urls) {
        return CachingLazyIterable.createFromIterable(Iterables.concat(Iterables.transform(urls, new Function<URL, Iterable<CoverArtResult>>() {
            @Override
            public Iterable<CoverArtResult> apply(URL url) {
                return callAndParseResults(httpConfig, url);
            }
        })));
    }

    // Never throws: a non-200 status, an I/O error, a timeout or any other exception is logged,
    // and an empty list is returned, so the other URL can still contribute.
    protected Iterable<CoverArtResult> callAndParseResults(final HttpClientConfiguration httpConfig, URL url) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Querying: " + url.toString());
        }
        try {
            // Rebuilds the URL from protocol, host, port and path alone, dropping the query so it
            // travels only in the body. With doOutput set, writing that body makes the request a
            // POST instead of the default GET.
            final HttpURLConnection conn = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath()).openConnection();
            conn.setDoOutput(true);
            OutputStream output = null;
            final String query = url.getQuery();
            // The query string is sent as the request body
            try {
                output = conn.getOutputStream();
                // The query is never null here, because createUrlFromParams always adds at least
                // the user key and include parameters.
                output.write(query.getBytes("UTF-8"));
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException logOrIgnore) {
                        LOG.warn("Failed to close outputstream to " + url.toString());
                    }
                }
            }

            // The status code and the whole body, releases included, are read inside the
            // one-minute limit, before this call returns. The final true lets the limiter
            // interrupt the worker thread.
            return timeLimiter.callWithTimeout(new Callable<Iterable<CoverArtResult>>() {
                @Override
                public Iterable<CoverArtResult> call() throws Exception {
                    switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        return parseJson(conn, httpConfig);
                    default:
                        // On any status other than 200, the error text and the posted query are
                        // logged, and this URL contributes nothing.
                        LOG.error(HttpURLConnectionUtils.getErrorString(conn) + " for " + query);
                        return ImmutableList.of();
                    }
                }
            }, 1, TimeUnit.MINUTES, true);
        } catch (UncheckedTimeoutException e) {
            LOG.warn("Timed out opening connection to " + url.toString(), e);
        } catch (IOException e) {
            LOG.warn("Failed to open connection to " + url.toString(), e);
        } catch (Exception e) {
            LOG.warn("Failed to open connection to " + url.toString(), e);
        }
        return ImmutableList.of();
    }

    private Iterable<CoverArtResult> parseJson(HttpURLConnection conn, final HttpClientConfiguration httpConfig) throws IOException {
        Iterable<Release> jsonReleases = readJsonStream(conn);
        // One release may map to several cover-art results; they are flattened in the order the
        // releases appear.
        return Iterables.concat(Iterables.transform(jsonReleases, OneMusicApiDtoFunctions.releaseToCoverArtResult(httpConfig)));
    }

    // Expects the body to be a single JSON array of release objects. The whole array is drained
    // into a list before the finally block closes the reader and disconnects; returning a lazy
    // iterator would leave it reading from a closed stream.
    private Iterable<Release> readJsonStream(HttpURLConnection conn) throws IOException {
        final JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        final Gson gson = new Gson();
        try {
            reader.beginArray();
            return Lists.newArrayList(new AbstractIterator<Release>() {

                @Override
                protected Release computeNext() {
                    try {
                        // When no elements remain, sendEndOfData consumes the closing bracket
                        // before iteration ends.
                        if (!reader.hasNext()) {
                            // The array has been fully consumed.
                            return sendEndOfData();
                        }
                        // Gson reads exactly one array element from the shared reader on each
                        // call, advancing the stream.
                        Release release = gson.fromJson(reader, Release.class);
                        return release;
                    } catch (IOException e) {
                        LOG.error("Failed to close JSON read", e);
                        return endOfData();
                    }
                }

                private Release sendEndOfData() throws IOException {
                    reader.endArray();
                    reader.close();
                    return endOfData();
                }
            });
        } finally {
            reader.close();
            conn.disconnect();
        }
    }

    private URL createTagBasedUrl(final Album album, final CoverArtConstraints[] constraints, final Tuple<String, String>... additionalParameters) {
        // Query order: user key and include, size constraints, title and artist, track names, then
        // the caller's extra parameters.
        return createUrlFromParams(Iterables.concat(getParamsForAllResults(constraints), getTagBasedParams(album), getParamsForTracks(album), ImmutableList.copyOf(additionalParameters)));
    }

    // Builds a template such as "title=%s&artist=%s", URL-encodes each value with UTF-8, and fills
    // the placeholders in order with String.format. Only the values are encoded; names are
    // inserted as they are.
    protected URL createUrlFromParams(Iterable<Tuple<String, String>> params) {
        String charset = "UTF-8";
        StringBuffer buf = new StringBuffer();
        List<String> toEncode = Lists.newArrayList();
        for (Tuple<String, String> param : params) {
            if (buf.length() > 0) {
                buf.append("&");
            }
            buf.append(param.a);
            buf.append("=");
            buf.append("%s");
            toEncode.add(param.b);
        }

        String query = String.format(buf.toString(), Iterables.toArray(Iterables.transform(toEncode, StringFunctions.urlEncode(charset)), String.class));
        try {
            return new URL(RELEASE_ENDPOINT + "?" + query);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, so it surfaces while the URL iterable is
            // being walked, not from callAndParseResults.
            throw Throwables.propagate(e);
        }
    }

    private URL createFingerprintBasedUrl(final Iterable<Track> tracks, final CoverArtConstraints[] constraints, final Tuple<String, String>... additionalParameters) {
        // If getFingerprintParams yields nothing, the URL still carries the common and extra
        // parameters, and the request is still sent.
        return createUrlFromParams(Iterables.concat(getParamsForAllResults(constraints), getFingerprintParams(tracks), ImmutableList.copyOf(additionalParameters)));
    }

    protected Iterable<Tuple<String, String>> getFingerprintParams(Iterable<Track> tracks) {
        // If even one track has no number, the fingerprint parameters are omitted entirely,
        // because each parameter name is keyed by track number.
        if (!Iterables.all(Iterables.transform(tracks, TrackFunctions.NUMBER), OptionPredicates.EXTANT)) {
            return ImmutableList.of();
        }
        return Iterables.concat(Iterables.transform(tracks, new Function<Track, Iterable<Tuple<String, String>>>() {
            @Override
            public Iterable<Tuple<String, String>> apply(final Track track) {
                // A track with no storage nodes is skipped; otherwise only its first storage node
                // is fingerprinted.
                if (track.getStorageNodes().isEmpty()) {
                    return ImmutableList.of();
                }
                Option<AudioFingerprint<StorageNode>> maybeFingerprint = ScalaOption.forScala(AudioFingerprint$.MODULE$.apply(track.getStorageNodes().iterator().next()));
                return maybeFingerprint.map(new Option.Function<AudioFingerprint<StorageNode>, Iterable<Tuple<String, String>>>() {
                    @Override
                    public Iterable<Tuple<String, String>> run(AudioFingerprint<StorageNode> contained) {
                        Result result = contained.calc();
                        if (result instanceof Success) {
                            Success success = (Success) result;
                            try {
                                // The number is known to be present because of the check above.
                                // For example, track 3 yields "track.3.duration" and
                                // "track.3.fingerprint".
                                return ImmutableList.of(Tuple.create("track." + track.getTrackNumber().get() + ".duration", success.duration()),
                                                        Tuple.create("track." + track.getTrackNumber().get() + ".fingerprint", success.fingerprint()));
                            } catch (IOException e) {
                                throw Throwables.propagate(e);
                            }
                        } else {
                            // A failed fingerprint drops just this track's parameters; the other
                            // tracks still contribute theirs.
                            LOG.warn("Failed to fingerprint " + contained + ": " + result);
                            return ImmutableList.of();
                        }
                    }
                }).getOrElse(ImmutableList.<Tuple<String, String>>of());
            }
        }));
    }

    private Iterable<Tuple<String, String>> getParamsForTracks(final Album album) {
        Iterable<Track> tracksOrdered = Albums.getTracksOrdered(album);
        // This is all-or-nothing: one missing name or number removes every track-name parameter,
        // while title and artist are still sent.
        if (isAnyTrackNameOrNumberNotPopulated(tracksOrdered)) {
            return ImmutableList.of();
        }
        return Iterables.transform(tracksOrdered, new Function<Track, Tuple<String, String>>() {
            @Override
            public Tuple<String, String> apply(Track track) {
                try {
                    // Gives one parameter per track, in album order; for example, track 1 named
                    // "Intro" gives "track.1.name" = "Intro".
                    return new Tuple<String, String>("track." + track.getTrackNumber().get() + ".name", track.getName().get());
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }

    protected boolean isAnyTrackNameOrNumberNotPopulated(final Iterable<Track> tracksOrdered) {
        // True when at least one track lacks a name or lacks a number; an empty iterable gives
        // false.
        return !Iterables.all(Iterables.transform(tracksOrdered, TrackFunctions.NAME), OptionPredicates.EXTANT) || !Iterables.all(Iterables.transform(tracksOrdered, TrackFunctions.NUMBER), OptionPredicates.EXTANT);
    }

    private static Iterable<Tuple<String, String>> getTagBasedParams(Album album) {
        return ImmutableList.of(Tuple.create("title", album.getName()), Tuple.create("artist", album.getArtist().getName()));
    }

    private static Iterable<Tuple<String, String>> getParamsForAllResults(CoverArtConstraints[] constraints) {
        // These two parameters start every query, whichever URL is being built.
        return Iterables.concat(ImmutableList.of(Tuple.create("user_key", "YOUR_ONEMUSICAPI_USER_KEY"), Tuple.create("inc", "images")),
                                convertConstraintsToQueryStringParams(constraints));
    }

    private static Iterable<Tuple<String, String>> convertConstraintsToQueryStringParams(CoverArtConstraints[] constraints) {
        List<Tuple<String, String>> queryStringConstraintParams = Lists.newArrayList();
        // Only approximate size constraints add parameters; other constraint types are ignored. An
        // empty array adds nothing, and several size constraints repeat the same four parameter
        // names.
        for (CoverArtConstraints constraint : constraints) {
            if (constraint instanceof ApproximateCoverArtSizeConstraints) {
                final ApproximateCoverArtSizeConstraints sizeConstraints = (ApproximateCoverArtSizeConstraints) constraint;
                // The int cast truncates fractional dimensions; for example, a minimum width of
                // 299.9 is sent as "299".
                queryStringConstraintParams.addAll(ImmutableList.of(Tuple.create("minImageWidth", (int) sizeConstraints.getMinimumAllowable().getWidth() + ""),
                                                                    Tuple.create("minImageHeight", (int) sizeConstraints.getMinimumAllowable().getHeight() + ""),
                                                                    Tuple.create("maxImageWidth", (int) sizeConstraints.getMaximumAllowable().getWidth() + ""),
                                                                    Tuple.create("maxImageHeight", (int) sizeConstraints.getMaximumAllowable().getHeight() + "")));
            }
        }
        return queryStringConstraintParams;
    }

    @Override
    public byte getOrder() {
        return 0;
    }
}
