/*
 * Wraps a collection as query results, handing out a read-only view and its size. The collection
 * is kept, not copied, so changes to it show through both.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;

import java.util.Collection;
import java.util.Collections;

/**
 * Query results holding a collection.
 */
public class TagStoreQueryResultsImpl<Element> implements TagStoreQueryResults<Element> {

    private final Collection<Element> results;

    public TagStoreQueryResultsImpl(Collection<Element> results) {
        this.results = results;
    }

    @Override
    public Collection<Element> unmodifiableCollection() {
        return Collections.unmodifiableCollection(results);
    }

    @Override
    public int size() {
        return results.size();
    }
}
