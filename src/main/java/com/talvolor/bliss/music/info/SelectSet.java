package com.talvolor.bliss.music.info;

import java.util.stream.Stream;

/**
 * The queries of an information source for one subject; each query gives one batch of results.
 */
public interface SelectSet<T extends Info> {

    Stream<ResultBatch<T>> execute(QueryParams params);
}
