package com.talvolor.bliss.platform.util;

import java.util.List;

/**
 * Gives access to T both by index range and by id.
 */
public interface Pageable<T> {

	/**
	 * @return the elements between startIndex and endIndex
	 */
	List<T> get(int startIndex, int endIndex);

	/**
	 * Obtain a T (if possible) for an id
	 */
	T getForId(Long id);

}
