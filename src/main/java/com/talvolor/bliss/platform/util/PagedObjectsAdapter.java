package com.talvolor.bliss.platform.util;

/**
 * Gives the id and the sort field of a paged object.
 */
public interface PagedObjectsAdapter<T, O extends Comparable<O>> {

	Long getId(T element);

	O getSortField(T element);
}
