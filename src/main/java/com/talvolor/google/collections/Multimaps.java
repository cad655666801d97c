/*
 * Copies a Guava multimap into an immutable one, and lists its keys ranked by how many values each
 * holds.
 */
package com.talvolor.google.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map.Entry;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public class Multimaps {

    /**
     * The result is a snapshot, so later changes to the source multimap are not seen in it.
     */
    public static <K, V> ImmutableMultimap<K, V> createImmutableMultiMap(Multimap<K, V> multimap) {
        return ImmutableMultimap.copyOf(multimap);
    }

    /**
     * The keys with their values, those with the most values first; keys with as many values keep
     * the multimap's order.
     */
    public static <K, V> List<Entry<K, Collection<V>>> sortByValueSize(Multimap<K, V> multimap) {
        // Copying the entry set into an ArrayList gives a list that can be sorted; its entries
        // still refer to the multimap's value collections.
        List<Entry<K, Collection<V>>> entries = new ArrayList<Entry<K, Collection<V>>>(multimap.asMap().entrySet());
        Collections.sort(entries, new Comparator<Entry<K, Collection<V>>>() {
            @Override
            public int compare(Entry<K, Collection<V>> left, Entry<K, Collection<V>> right) {
                // Comparing right's size to left's reverses the natural order: for sizes 1 and 3
                // the result is positive, so the key with 3 values goes first.
                return Integer.compare(right.getValue().size(), left.getValue().size());
            }
        });
        return entries;
    }
}
