package com.talvolor.bliss.platform.util;

/**
 * Receives the changed T each time it is updated.
 */
public interface LiveUpdateListener<T> {

	/**
	 * Called when there are updates to T.
	 */
	void updated(T pageable);
}
