/*
 * Supplies a Guava function that maps a map entry to its value, with a new function instance for
 * each call.
 */
package com.talvolor.collections;

import java.util.Map.Entry;

import com.google.common.base.Function;

public class MapFunctions {

	public static class EntryFunctions {

		public static <K, V> Function<Entry<K, V>, V> value() {
			return new Function<Entry<K, V>, V>() {
				@Override
				public V apply(Entry<K, V> entry) {
					return entry.getValue();
				}
			};
		}
	}
}
