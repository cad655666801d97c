/*
 * Holds one query's results as an immutable copy. flatten joins a stream of batches into one
 * stream of results, in batch order.
 */
package com.talvolor.bliss.music.info;

import com.google.common.collect.ImmutableList;

import java.util.stream.Stream;

/**
 * The results of one query of an information source.
 */
public class ResultBatch<R> {
    private final ImmutableList<R> results;

    public ResultBatch(final Iterable<? extends R> results) {
        this.results = ImmutableList.copyOf(results);
    }

    public static <R> Stream<R> flatten(final Stream<ResultBatch<R>> batches) {
        return batches.flatMap(batch -> batch.results.stream());
    }
}
