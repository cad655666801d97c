package com.talvolor.bliss.music.info;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A select set whose queries give albums complete with every property asked, so each query's
 * results form a batch as they are. Queries run one by one as the stream is read.
 */
public abstract class CompleteDataXmlAlbumSelectSet<C extends XmlHttpQueryContext> implements SelectSet<AlbumInfo> {
    private final HttpClientConfiguration httpConfig;

    public CompleteDataXmlAlbumSelectSet(final HttpClientConfiguration httpConfig) {
        this.httpConfig = httpConfig;
    }

    public abstract <I> Iterable<? extends XmlHttpQuery<C, AlbumInfo>> getQueries(QueryParams params, HttpClientConfiguration httpConfig);

    public abstract C createEmptyQueryContext();

    public Stream<ResultBatch<AlbumInfo>> execute(final QueryParams params) {
        final C context = createEmptyQueryContext();
        return StreamSupport.stream(getQueries(params, httpConfig).spliterator(), false)
                .map(query -> new ResultBatch<AlbumInfo>(run(query, context, params)));
    }

    /**
     * Keeps the results scoring at least the query's certainty and holding every property they
     * must have, up to the maximum count.
     */
    private ImmutableList<AlbumInfo> run(final XmlHttpQuery<C, AlbumInfo> query, final C context, final QueryParams params) {
        final Iterable<? extends AlbumInfo> results;
        try {
            results = query.execute(context);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final ImmutableList.Builder<AlbumInfo> kept = ImmutableList.builder();
        int count = 0;
        for (final AlbumInfo result : results) {
            if (params.getMaxCount().populated() && count >= params.getMaxCount().get()) {
                break;
            }
            if (result != null && result.getScore() >= params.getCertainty().getValue() && hasAll(result, params.getMustProps())) {
                kept.add(result);
                count++;
            }
        }
        return kept.build();
    }

    private static boolean hasAll(final AlbumInfo result, final Property<?>[] mustProps) {
        for (final Property<?> prop : mustProps) {
            if (!result.getProperty(prop.getPropertyKey()).populated()) {
                return false;
            }
        }
        return true;
    }
}
