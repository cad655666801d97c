/*
 * Supplies Guava predicates over Tagged values and albums for filtering: by non-blank name, by
 * whether any storage node exists, by exact name, and by whether an album's nodes contain a given
 * storage node.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/**
 * Useful functions when dealing with {@link Tagged} objects.
 */
public class TaggedPredicates {

    public static final Predicate<Tagged> HAS_NON_WHITESPACE_NAME = new Predicate<Tagged>() {

        @Override
        public boolean apply(Tagged input) {
            // A null name yields false. A name of only spaces or control characters trims to empty
            // and also yields false.
            return input.getName() != null && input.getName().trim().length() > 0;
        }
    };

    public static final Predicate<Tagged> ANY_STORAGE_NODE_EXISTS = new Predicate<Tagged>() {
        @Override
        public boolean apply(Tagged input) {
            // A Tagged with no storage nodes yields false.
            return Iterables.any(input.getStorageNodes(), StorageNodePredicates.EXISTS);
        }
    };

    public static Predicate<Tagged> nameIs(final String name) {
        return new Predicate<Tagged>() {
            @Override
            public boolean apply(Tagged input) {
                // Compares case-sensitively. The name argument must be non-null, while a null
                // input name just yields false.
                return name.equals(input.getName());
            }
        };
    }

    public static class TaggedAlbumPredicates {
        public static Predicate<TaggedAlbum> definedIn(final StorageNode sn) {
            return new Predicate<TaggedAlbum>() {
                @Override
                public boolean apply(TaggedAlbum album) {
                    return album.getStorageNodes().contains(sn);
                }
            };
        }
    }
}
