package com.talvolor.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

public class Tuples {

	/**
	 * Each tuple's a becomes a key mapped to its b, in iteration order; a later tuple with the
	 * same a replaces an earlier one.
	 */
	public static <A, B> Map<A, B> toMap(Iterable<? extends Tuple<A, B>> tuples) {
		Map<A, B> map = new LinkedHashMap<A, B>();
		for (Tuple<A, B> tuple : tuples) {
			map.put(tuple.a, tuple.b);
		}
		return map;
	}

	/**
	 * Each tuple's b is added under its a, keeping every value and the iteration order.
	 */
	public static <A, B> Multimap<A, B> toMultimap(Iterable<? extends Tuple<A, B>> tuples) {
		Multimap<A, B> multimap = LinkedListMultimap.create();
		for (Tuple<A, B> tuple : tuples) {
			multimap.put(tuple.a, tuple.b);
		}
		return multimap;
	}
}
