/*
 * Supplies Guava Function objects that map a Tagged to its name, tag or storage nodes, and an
 * album to its sibling albums. They are meant for Guava's transforming collection utilities.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;

import java.util.Collection;

/**
 * Functions useful for dealing with {@link Tagged} partial functions of {@link StorageNode}.
 */
public class TaggedFunctions {

    public static final Function<? super Tagged, String> ARTIST_NAME = artistName();
    
    /**
     * Returns a new function on each call, typed to the caller's Tagged subtype. Like NAME, it
     * yields getName.
     */
    public static final <T extends Tagged> Function<T, String> artistName() {
        return new Function<T, String>() {

            @Override
            public String apply(T from) {
                return from.getName();
            }

        };
    }

    public static final Function<Tagged, Collection<StorageNode>> SN = new Function<Tagged, Collection<StorageNode>>() {

        @Override
        public Collection<StorageNode> apply(Tagged from) {
            return from.getStorageNodes();
        }
    };

    public static final Function<? super Tagged, String> NAME = new Function<Tagged, String>() {

        @Override
        public String apply(Tagged from) {
            return from.getName();
        }
    };

    public static final Function<? super Tagged, Tag> TAG = tag();
    
    /**
     * Generic counterpart of TAG, built new on each call so it can be typed to a Tagged subtype.
     */
    public static final <T extends Tagged> Function<T, Tag> tag() {
        return new Function<T, Tag> () {
            
            @Override
            public Tag apply(T from) {
                return from.getTag();
            }
        };
    }

    public static class TaggedAlbumFunctions {
        public static Function<TaggedAlbum, Iterable<TaggedAlbum>> SIBLING_ALBUMS = new Function<TaggedAlbum, Iterable<TaggedAlbum>>() {

            @Override
            public Iterable<TaggedAlbum> apply(TaggedAlbum input) {
                // Exposes getSiblingAlbums as an Iterable, so a set of albums can be expanded into
                // their siblings.
                return input.getSiblingAlbums();
            }

        };
    }

}
