/*
 * Maps a release group to a genre, taken as the name of its tag with the highest count. It first
 * checks a short-lived shared cache keyed by release group id. On a miss it fetches the group from
 * MusicBrainz with tags included. A null id, an IO failure or a group without tags gives null.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.musicbrainz.ReleaseGroup;
import com.talvolor.musicbrainz.Tag;
import com.talvolor.musicbrainz.query.ReleaseGroupLookupBuilder;
import com.talvolor.util.Option;
import com.talvolor.util.Some;
import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LookupGenreForRelease implements Function<ReleaseGroup, String> {
    private static final Logger LOG = Logger.getLogger(LookupGenreForRelease.class);
    /**
     * Guava cache viewed as a map and shared by all instances; entries expire ten seconds after
     * being written.
     */
    private static final Map<String, Some<String>> cache = CacheBuilder.newBuilder().concurrencyLevel(5).expireAfterWrite(10, TimeUnit.SECONDS).<String, Some<String>>build().asMap();

    private final HttpClientConfiguration httpConfig;

    public LookupGenreForRelease(HttpClientConfiguration httpConfig) {
        this.httpConfig = httpConfig;
    }

    @Override public String apply(ReleaseGroup releaseGroup) {
        final String rgId = releaseGroup.getId();
        // A null id returns null before any cache or network access.
        if (rgId == null) {
            LOG.warn("textContent was null");
            return null;
        } else {
            // A cache hit returns the stored value without a network call.
            final Some<String> cachedVal = cache.get(rgId);
            if (cachedVal != null) {
                return cachedVal.get();
            }
        }

        Option<ReleaseGroup> possReleaseGroup; 
        try {
            possReleaseGroup = ReleaseGroupLookupBuilder.forMbid(rgId)
                    .includeTags()
                    .createLookup(httpConfig)
                    .execute();
        } catch (IOException e) {
            LOG.error("Failed to lookup release group " + rgId, e);
            // The IO failure is logged and treated as no release group, which makes the final
            // result null.
            possReleaseGroup = Option.none();
        }

        // The genre is the name of the tag with the highest count
        return possReleaseGroup
            .map(new Option.Function<ReleaseGroup, Option<List<Tag>>>() {
                // A null or empty tag list becomes none; max below would throw on an empty list.
                // The following getOrElse flattens the nested Option.
                @Override public Option<List<Tag>> run(ReleaseGroup contained) {
                    final List<Tag> tags = contained.getTags();
                    return tags == null || tags.isEmpty()
                        ? Option.<List<Tag>>none()
                        : Option.some(tags);
                }})
            .getOrElse(Option.<List<Tag>>none())
            .map(new Option.Function<List<Tag>, String>() {
                @Override public String run(List<Tag> tags) {
                    final Ordering<Tag> tagOrdering = Ordering.natural()
                                                              .onResultOf(new Function<Tag, Integer>() {
                                                                  @Override
                                                                  public Integer apply(Tag tag) {
                                                                      // Counts are compared as integers, so "12" beats
                                                                      // "3". A null or non-numeric count scores 0, e.g.
                                                                      // counts "3", "12" and "abc" score 3, 12 and 0.
                                                                      int iCount = 0;
                                                                      try {
                                                                          iCount = Integer.parseInt(tag.getCount());
                                                                      } catch (NumberFormatException e) {
                                                                          iCount = 0;
                                                                      }
                                                                      return iCount;
                                                                  }
                                                              });

                    // The greatest tag's name is the genre; any none along the chain ends in the
                    // null from getOrElse.
                    return tagOrdering.max(tags).getName();
                }
            }).getOrElse((String) null);
    }
}
