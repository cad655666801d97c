package com.talvolor.util;

/**
 * Told of changes to the elements within a watched range of a paged list.
 */
public interface RangeListener<T> {

	void added(T element);

	void updated(T element);

	void deleted(T element);
}
