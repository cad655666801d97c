package com.talvolor.mapdb;

import java.util.Map.Entry;

import org.mapdb.Fun;

import com.google.common.base.Function;

public class TupleFunctions {

	/**
	 * A map entry as a MapDB tuple of its key and value.
	 */
	public static <K, V> Function<Entry<K, V>, Fun.Tuple2<K, V>> forMapEntry() {
		return new Function<Entry<K, V>, Fun.Tuple2<K, V>>() {
			@Override
			public Fun.Tuple2<K, V> apply(Entry<K, V> entry) {
				return Fun.t2(entry.getKey(), entry.getValue());
			}
		};
	}
}
