/*
 * Declares range-based listening over T: adding a listener for an index range returns a List<T>,
 * with remove, update and clear notifications.
 */
package com.talvolor.bliss.platform.util;

import com.talvolor.util.RangeListener;

import java.util.List;

public interface LiveUpdates<T, O extends Comparable<O>> {
	void clear();

	void removeListener(RangeListener<T> listener);

	void notifyRemoved(T model);

	void notifyUpdated(T models);

	List<T> addListener(RangeListener<T> listener, int startIndex, int endIndex);
}
