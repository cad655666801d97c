/*
 * Builds an immutable album query step by step: each builder call returns a new query with one
 * field changed. include and mustInclude append to new copies of the property arrays. execute asks
 * the source to select a set for this query and runs that set with the parameters gathered here.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;
import com.google.common.collect.ObjectArrays;

import java.util.stream.Stream;

/**
 * A query for album infos about a release. Each builder method gives a new query.
 */
public class AlbumQuery implements InfoQuery<ReleaseDescription, AlbumInfo> {
    public final ReleaseDescription album;
    public final Property<?>[] incProps;
    public final Property<?>[] mustIncProps;
    private final Option<Integer> maxResults;
    private final QueryCertainty certainty;

    private AlbumQuery(final ReleaseDescription album, final Property<?>[] incProps, final Property<?>[] mustIncProps,
                       final Option<Integer> maxResults, final QueryCertainty certainty) {
        this.album = album;
        this.incProps = incProps;
        this.mustIncProps = mustIncProps;
        this.maxResults = maxResults;
        this.certainty = certainty;
    }

    public static AlbumQuery create() {
        // A fresh query has no release description, no properties, no result limit and a minimum
        // score of zero.
        return new AlbumQuery(null, new Property<?>[0], new Property<?>[0], Option.<Integer>none(), QueryCertainties.maybe(0));
    }

    public AlbumQuery releaseDescription(final ReleaseDescription releaseDescription) {
        return new AlbumQuery(releaseDescription, incProps, mustIncProps, maxResults, certainty);
    }

    public AlbumQuery certainty(final QueryCertainty queryCertainty) {
        return new AlbumQuery(album, incProps, mustIncProps, maxResults, queryCertainty);
    }

    public AlbumQuery results(final int max) {
        return new AlbumQuery(album, incProps, mustIncProps, Option.some(max), certainty);
    }

    public AlbumQuery include(final Property<?> prop) {
        return include(new Property<?>[]{prop});
    }

    public AlbumQuery include(final Property<?>[] props) {
        // concat makes a new array, so queries built earlier keep their own property lists; for
        // example, include(a) followed by include(b) yields [a, b].
        return new AlbumQuery(album, ObjectArrays.concat(incProps, props, Property.class), mustIncProps, maxResults, certainty);
    }

    public AlbumQuery mustInclude(final Property<?>[] props) {
        return new AlbumQuery(album, incProps, ObjectArrays.concat(mustIncProps, props, Property.class), maxResults, certainty);
    }

    public ReleaseDescription getQueryDesc() {
        return album;
    }

    public QueryParams getQueryParams() {
        // QueryParams clones both arrays, so later writes to the public incProps or mustIncProps
        // arrays do not reach parameters already taken.
        return new QueryParams(incProps, mustIncProps, maxResults, certainty);
    }

    public Stream<ResultBatch<AlbumInfo>> execute(final QuerySource<AlbumInfo> querySource) {
        return querySource.select(this).execute(getQueryParams());
    }
}
