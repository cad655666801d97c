package com.talvolor.bliss.platform.tagindex.model;

import java.util.Collection;

/**
 * The results of a tag store query.
 */
public interface TagStoreQueryResults<Element> {

    Collection<Element> unmodifiableCollection();

    int size();
}
