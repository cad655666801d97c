/*
 * Adapts CoverArtArchiveLookup to a Guava Function over MusicBrainzIdResults. It turns each found
 * image into a result that carries the input's score. Null is returned instead of an empty list
 * when the id is blank or no image is found.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableCoverArtResult;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Indirection from CoverArtArchiveLookup so that it's null safe
 */
public class CoverArtArchiveLookupFunction implements Function<MusicBrainzIdResults<Iterable<CoverArtResult>>, Iterable<CoverArtResult>> {
    private HttpClientConfiguration httpConfig;

    CoverArtArchiveLookupFunction(HttpClientConfiguration httpConfig) {
        this.httpConfig = httpConfig;
    }

    protected Iterable<CoverArtResult> apply(final String mbId, final Property<Iterable<CoverArtResult>> property, final double score) {
        // Null, empty or whitespace-only ids return null without any HTTP call.
        if (StringUtils.isBlank(mbId)) {
            return null;
        }

        final List<CoverArtResult> results = Lists.newArrayList();
        // A fresh lookup is made per call; its empty array on failure simply means no loop passes.
        for (final ImageInfo coverImageUrl: new CoverArtArchiveLookup(httpConfig).getCoverImages(mbId, property)) {
            if (coverImageUrl != null) {
                results.add(new ImmutableCoverArtResult(coverImageUrl, score));
            }
        }

        // Callers therefore see null both for a blank id and for a release with no usable images.
        return results.isEmpty()
            ? null
            : results;
    }

    @Override public Iterable<CoverArtResult> apply(MusicBrainzIdResults<Iterable<CoverArtResult>> input) {
        return apply(input.mbId, input.property, input.score);
    }
}
