/*
 * Reusable Guava predicates for filtering Tagged elements by name or by whether any of their
 * storage nodes exists.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

public class TaggedPredicates {

    public static final Predicate<Tagged> HAS_NON_WHITESPACE_NAME = new Predicate<Tagged>() {
        @Override
        public boolean apply(Tagged tagged) {
            // A null name, an empty name and a name of only whitespace such as "  " all fail.
            if (tagged.getName() != null && tagged.getName().trim().length() > 0)
                return true;
            return false;
        }
    };

    public static final Predicate<Tagged> ANY_STORAGE_NODE_EXISTS = new Predicate<Tagged>() {
        @Override
        public boolean apply(final Tagged tagged) {
            // An element with no storage nodes fails, since any over an empty iterable is false.
            return Iterables.any(tagged.getStorageNodes(), StorageNodePredicates.EXISTS);
        }
    };

    public static Predicate<Tagged> nameIs(final String name) {
        return new Predicate<Tagged>() {
            @Override
            public boolean apply(Tagged tagged) {
                // The name given to nameIs must be non-null; an element whose own name is null
                // just doesn't match.
                return name.equals(tagged.getName());
            }
        };
    }

}
