package com.talvolor.collections;

import java.util.List;

public class CollectionUtils {

	/**
	 * The first n elements, or all of them when there are fewer.
	 */
	public static <T> List<T> firstN(List<T> list, int n) {
		return list.subList(0, Math.min(n, list.size()));
	}
}
