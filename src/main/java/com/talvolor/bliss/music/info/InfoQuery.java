package com.talvolor.bliss.music.info;

import java.util.stream.Stream;

/**
 * A query about a subject (the description, of type I) for infos of type O.
 */
public interface InfoQuery<I, O extends Info> {

    I getQueryDesc();

    /**
     * Runs this query on the select set that the source picks for it.
     */
    Stream<ResultBatch<O>> execute(QuerySource<O> querySource);
}
