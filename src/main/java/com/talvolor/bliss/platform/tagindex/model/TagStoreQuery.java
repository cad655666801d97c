package com.talvolor.bliss.platform.tagindex.model;

/**
 * A query run against the contents of a tag index.
 */
public interface TagStoreQuery<Element> {

    TagStoreQueryResults<Element> execute(TagIndexContents tagStoreContents);
}
