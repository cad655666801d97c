/*
 * Static helpers for cover-art lookup results. They split results into definite and uncertain by
 * comparing each score with 1.0, find the first definite result, and order results by pixel area.
 * They also build results or image infos for a URL with zero width and height. Guava function
 * fields extract a result's image info or URL, for use in Guava collection transforms.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.CoverArtResult;
import com.talvolor.bliss.music.info.ImageInfo;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public final class CoverArtResultUtils {

    private CoverArtResultUtils() {
    }

    /**
     * Keeps the results whose score is strictly below 1.0, in a new collection. The raw commons
     * Predicate means each element arrives as Object and has to be cast.
     */
    public static Collection<CoverArtResult> getUncertainMatches(Collection<? extends CoverArtResult> latestResults) {
        return CollectionUtils.select(
                latestResults, new Predicate() {
                    public boolean evaluate(Object input) {
                        CoverArtResult result = (CoverArtResult) input;
                        return result.getScore() < 1.0;
                    }
                } );
    }

    /**
     * Null input gives an empty set. Otherwise only results scoring exactly 1.0 are kept, in a new
     * collection.
     */
    public static Collection<CoverArtResult> getDefiniteMatches(Collection<? extends CoverArtResult> latestResults) {
        if (latestResults == null) {
            return Collections.emptySet();
        }
        return CollectionUtils.select(
                latestResults, new Predicate() {
                    public boolean evaluate(Object input) {
                        CoverArtResult result = (CoverArtResult) input;
                        return result.getScore() == 1.0;
                    }
                } );
    }

    /**
     * Guava predicate that counts any score of 1.0 or more as definite. Its single shared INSTANCE
     * is what findFirstDefiniteInCollection uses.
     */
    static class DefinitePredicate implements com.google.common.base.Predicate<CoverArtResult> {
        private static DefinitePredicate INSTANCE = new DefinitePredicate();

        @Override
        public boolean apply(CoverArtResult input) {
            return input.getScore() >= 1.0;
        }
    }

    public static interface CoverArtResultFactory {
        CoverArtResult createCoverArtResult(ImageInfo imageInfo);
    }

    /**
     * Turns the image location's identifier URI into a URL. MalformedURLException is rethrown as
     * IllegalArgumentException so callers need no checked handling, and URI.toURL also throws
     * IllegalArgumentException for a non-absolute URI.
     */
    public static URL urlForResult(CoverArtResult result) {
        try {
            return result.getImageInfo().getLocation().getIdentifier().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(CoverArtResult.class.getSimpleName() + " did not have a legal URL", e);
        }
    }

    /**
     * Builds image info for a URL whose size is unknown, recording width and height as
     * BigDecimal.ZERO. Such entries have zero area, so sortCoverArtResultsBySize places them after
     * any result with a positive area.
     */
    public static ImageInfo createImageInfoWithNoDimensions(
            final URL url,
            HttpClientConfiguration httpClientConfiguration) {
        return new ImmutableImageInfo(
                CoverArtLocations.createCacheing(url, httpClientConfiguration),
                BigDecimal.ZERO, BigDecimal.ZERO );
    }

    public static CoverArtResult createCoverArtResultWithNoDimensions(URL url, double score,
                                                                      HttpClientConfiguration httpConfig) {
        return new ImmutableCoverArtResult(createImageInfoWithNoDimensions(
                url, httpConfig ), score );
    }

    /**
     * Returns the first result scoring 1.0 or more, in the collection's iteration order, or none.
     * The collection is scanned once by any and again by find.
     */
    public static Option<CoverArtResult> findFirstDefiniteInCollection(Collection<CoverArtResult> collection) {
        if (Iterables.any(
                collection, DefinitePredicate.INSTANCE )) {
            return Option.some(
                    Iterables.find(
                            collection, DefinitePredicate.INSTANCE )
            );
        } else {
            return Option.none();
        }
    }

    // Largest area (height * width) first
    public static List<CoverArtResult> sortCoverArtResultsBySize(Iterable<CoverArtResult> permittedResults) {
        // Copies into a new list, so the caller's iterable is left unsorted.
        ArrayList<CoverArtResult> toSort = Lists.newArrayList(
                permittedResults );
        Collections.sort(
                toSort, new Comparator<CoverArtResult>() {
            @Override
            public int compare(CoverArtResult o1, CoverArtResult o2) {
                ImageInfo o1ImageInfo = o1.getImageInfo();

                ImageInfo o2ImageInfo = o2.getImageInfo();
                // Subtracts o1's area from o2's, which gives descending order. For o1 at 300x300
                // (90000) and o2 at 500x500 (250000) the result is 160000, which is positive, so
                // o1 goes after o2.
                int value = o2ImageInfo.getHeight().multiply(
                        o2ImageInfo.getWidth() ).subtract(
                        o1ImageInfo.getHeight().multiply(
                                o1ImageInfo.getWidth() ) ).intValue();
                return value;
            }
        } );
        return toSort;
    }

    /**
     * Guava function that maps each result to its image info, for transforms over collections of
     * results.
     */
    public static Function<CoverArtResult, ImageInfo> imageInfos = new Function<CoverArtResult, ImageInfo>() {
        @Override
        public ImageInfo apply(CoverArtResult result) {
            return result.getImageInfo();
        }
    };

    /**
     * Same URL conversion as urlForResult, but the error message names the identifier that failed.
     */
    public static Function<CoverArtResult, URL> URL = new Function<CoverArtResult, URL>() {
        @Override
        public URL apply(CoverArtResult result) {
            try {
                return result.getImageInfo().getLocation().getIdentifier().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Couldn't create URL for " + result.getImageInfo().getLocation().getIdentifier(), e);
            }
        }
    };
}
