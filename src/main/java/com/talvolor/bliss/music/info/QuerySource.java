package com.talvolor.bliss.music.info;

/**
 * Picks the set of queries of an information source that answer a given query.
 */
public interface QuerySource<T extends Info> {

    <R> SelectSet<T> select(InfoQuery<R, ? extends T> query);
}
