/*
 * Answers tag requests by querying an information source for releases matching the album and
 * turning a string property of each hit into a full-score tag result. A static map links tag keys
 * to album properties, covering album name and year. Each call runs a fresh query, collects every
 * batch into a list at once, then filters and converts lazily.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumInfoFunctions;
import com.talvolor.bliss.music.info.AlbumInfoPredicates;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.Properties;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.QueryCertainties;
import com.talvolor.bliss.music.info.ResultBatch;
import com.talvolor.bliss.music.info.common.ReleaseDescriptions;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.google.collections.StringPredicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.stream.Collectors;

public class InformationTagSource implements TagSource {

    private final InformationSource infoSource;
    private final HttpClientConfiguration httpConfig;

    /**
     * Maps each supported tag key to the album property whose string value answers it; lookup is
     * by key equality.
     */
    static final Map<TagSourceKey<?>, PropertyKey<String>> tagToKeyMap =
            ImmutableMap.<TagSourceKey<?>, PropertyKey<String>>of(TagSourceKeys.forStringTag(CommonTags.ALBUM_NAME), AlbumInfo.NAME, TagSourceKeys.forStringTag(CommonTags.YEAR), AlbumInfo.YEAR);

    public InformationTagSource(InformationSource infoSource, HttpClientConfiguration httpConfig) {
        this.infoSource = infoSource;
        this.httpConfig = httpConfig;
    }

    @Override
    public <T> Iterable<TagResult<T>> getExpected(Album album, TagSourceKey<T> key) {

        PropertyKey<String> propertyKey = tagToKeyMap.get(key);

        // The query demands the property without post-processing, and collecting the flattened
        // batches to a list consumes the retrieved stream here rather than when the result is
        // iterated.
        Iterable<AlbumInfo> results = ResultBatch.flatten(infoSource.retrieve(baseQuery(album)
                .mustInclude(new Property[]{Properties.noPostProcessing(propertyKey)}), httpConfig)).collect(Collectors.toList());

        // Results are built as String; castTagResult adapts them to the caller's T, which presumes
        // a string tag key like those in the map.
        return Iterables.transform(tagResultForProperty(propertyKey, results), TagSourceKeyFunctions.castTagResult(key));
    }

    private Iterable<TagResult<String>> tagResultForProperty(PropertyKey<String> propertyKey,
                                                             Iterable<AlbumInfo> results) {
        // Keeps hits whose property is populated, reads it, drops blank strings and wraps each
        // remaining value as a definite 1.0 result, so the hits' own scores are not carried over.
        return Iterables.transform(Iterables.filter(Iterables.transform(Iterables.filter(results,
                AlbumInfoPredicates.populated(propertyKey)), AlbumInfoFunctions.property(propertyKey)),
                StringPredicates.nonBlankString()), TagResults.definite());
    }

    private AlbumQuery baseQuery(Album album) {
        // Describes the release by the album alone, limits the query to 10 results and sets its
        // certainty with QueryCertainties.maybe(0.75).
        return AlbumQuery.create().releaseDescription(ReleaseDescriptions.justAlbum(album)).results(10)
                .certainty(QueryCertainties.maybe(0.75));
    }

}
