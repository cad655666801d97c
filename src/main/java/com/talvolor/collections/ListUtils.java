package com.talvolor.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.base.Optional;

public class ListUtils {

	/**
	 * A new list of the list's elements followed by the given ones; the list itself is unchanged.
	 */
	@SafeVarargs
	public static <T> List<T> addAndReturn(List<? extends T> list, T... elements) {
		List<T> result = new ArrayList<T>(list);
		result.addAll(Arrays.asList(elements));
		return result;
	}

	/**
	 * The element after the first occurrence of the given one, or absent when it is last or not
	 * in the list.
	 */
	public static <T> Optional<T> elementFollowing(List<T> list, T element) {
		int index = list.indexOf(element);
		return index < 0 || index + 1 >= list.size() ? Optional.<T>absent() : Optional.fromNullable(list.get(index + 1));
	}
}
