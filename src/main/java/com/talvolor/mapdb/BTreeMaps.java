package com.talvolor.mapdb;

import java.util.Iterator;
import java.util.NavigableMap;

public class BTreeMaps {

	/**
	 * Removes every entry whose key starts with the prefix. Keys are sorted, so these entries are
	 * the ones from the prefix on until the first key without it.
	 */
	public static <V> void removeStartsWith(NavigableMap<String, V> map, String prefix) {
		Iterator<String> keys = map.tailMap(prefix, true).keySet().iterator();
		while (keys.hasNext()) {
			if (!keys.next().startsWith(prefix)) {
				break;
			}
			keys.remove();
		}
	}
}
