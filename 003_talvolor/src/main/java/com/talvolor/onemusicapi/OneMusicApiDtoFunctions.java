/*
 * Turns one parsed release into cover art results, one per listed image, each scored with the
 * release's own score. Image URLs with the checked http prefix become proxied locations that carry
 * no size. Any other image becomes a remote image info with its declared height and width. The
 * same HTTP configuration goes to every location built.
 */
package com.talvolor.onemusicapi;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultFactories;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableImageInfo;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

public class OneMusicApiDtoFunctions {


    /**
     * The returned function builds nothing up front: Iterables.transform gives a lazy view, so
     * each result, and any NumberFormatException from the score, height or width strings, comes
     * only when the iterable is walked.
     */
    public static final Function<Release, Iterable<CoverArtResult>> releaseToCoverArtResult(final HttpClientConfiguration httpConfig) {
        return new Function<Release, Iterable<CoverArtResult>>() {
            @Override
            public Iterable<CoverArtResult> apply(final Release input) {
                return Iterables.transform(input.getImages(), new Function<Image, CoverArtResult>() {
                    @Override
                    public CoverArtResult apply(Image image) {
                        // Discogs images are fetched through the proxy; others are loaded directly
                        return CoverArtResultFactories.scored(Double.parseDouble(input.getScore()))
                                .createCoverArtResult(
                                        image.getUrl().startsWith("http://api.discogs.com") ?
                                                ImmutableImageInfo.remote(new OneMusicApiProxiedCoverArtLocation(UrlUtils.createQuietly(image.getUrl()), httpConfig))
                                                : ImmutableImageInfo.remote(
                                                image.getUrl(),
                                                Double.parseDouble(image.getHeight()),
                                                Double.parseDouble(image.getWidth()),
                                                httpConfig
                                        )

                                );
                    }
                });
            }
        };
    }

}
