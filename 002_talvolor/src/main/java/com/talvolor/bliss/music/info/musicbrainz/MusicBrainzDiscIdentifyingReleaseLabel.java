/*
 * Labels an album by a MusicBrainz release matched to a disc ID. It also holds the static execute
 * helper that the CD-stub and medium labels call too. execute wraps a caller's function, which
 * maps query parameters to results, into a single function-based HTTP query and hands it to the
 * InfoQuery through an unfiltered query source. This label's own function parses the stored
 * release into one AlbumInfo with score 1.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.Query;
import com.talvolor.bliss.music.info.common.FunctionBasedHttpQuery;
import com.talvolor.bliss.music.info.common.QueryParams;
import com.talvolor.bliss.music.info.common.UnfilteredQuerySource;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.talvolor.musicbrainz.Release;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MusicBrainzDiscIdentifyingReleaseLabel implements Label<AlbumInfo> {

    private final MusicBrainzDiscId mbDiscId;
    private final Release release;

    public MusicBrainzDiscIdentifyingReleaseLabel(MusicBrainzDiscId mbDiscId, Release release) {
        this.mbDiscId = mbDiscId;
        this.release = release;
    }

    @Override public Iterable<AlbumInfo> retrieve(InfoQuery<AlbumInfo> query, final HttpClientConfiguration httpConfig) {
        return execute(query, httpConfig, new Function<QueryParams, Iterable<AlbumInfo>>() {
            public Iterable<AlbumInfo> apply(QueryParams qp) {
                // A fresh parser is built on each call and given the properties and HTTP
                // configuration from the parameters it receives, not the httpConfig argument of
                // retrieve.
                return ImmutableList.of(
                        new MusicBrainzAlbumInfoParser().parse(release, 1, qp.props, qp.httpConfig)
                );
            }
        });
    }

    /**
     * Static and generic, so album and medium labels can share it. The results function is invoked
     * only through the query built below, with the parameters that query receives.
     */
    static <T> Iterable<T> execute(InfoQuery<T> query, HttpClientConfiguration httpConfig, final Function<QueryParams, Iterable<T>> results) {
        return query.execute(new UnfilteredQuerySource<MusicBrainzQueryContext,T>(
                new Supplier<MusicBrainzQueryContext>() {
                    // A new MusicBrainz query context is created each time the supplier is asked,
                    // rather than one shared context.
                    public MusicBrainzQueryContext get() {
                        return XmlHttpQueryContexts.newMusicBrainzContext();
                    }
                },
                httpConfig,
                new Function<QueryParams, List<Query<MusicBrainzQueryContext, T>>>() {
                    // Exactly one query is built for each parameter set, and it wraps the caller's
                    // results function.
                    public List<Query<MusicBrainzQueryContext, T>> apply(QueryParams qp) {
                        return ImmutableList.<Query<MusicBrainzQueryContext, T>>of(
                                new FunctionBasedHttpQuery<MusicBrainzQueryContext, T>(qp,
                                new Function<QueryParams, Iterable<T>>() {
                                    // Forwards the parameters it receives to the caller's function
                                    // unchanged, so results decides the whole outcome of the
                                    // query.
                                    public Iterable<T> apply(QueryParams queryParams) {
                                        return results.apply(queryParams);
                                    }
                                }));
                    }
                }
        ));
    }
}
