/*
 * Static helpers over Tagged items: collecting their storage nodes, picking the distinct albums
 * they belong to, and turning tagged albums into Album objects. Each populated album is wrapped in
 * a StorageNodeContainerAndAlbumKey, and an ImmutableSet drops duplicates. Items in one folder
 * with one album name thus yield a single album. onlyFirstOrNoAlbum and albums infer Album objects
 * from that result, logging through PlatformAlbumMapperImpl's logger when the count is not exactly
 * one.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class TaggedUtils {

    /**
     * Accepts only items whose tagged album is populated, since only those can be turned into
     * album keys.
     */
    public static final class TaggedHasAlbum implements Predicate<Tagged> {
        public static final Predicate<Tagged> INSTANCE = new TaggedHasAlbum();

        @Override
        public boolean apply(Tagged input) {
            return input.getTaggedAlbum().populated();
        }
    }

    public static class TaggedName implements Function<Tagged, String> {
        public static final Function<Tagged, String> INSTANCE = new TaggedName();

        @Override
        public String apply(Tagged input) {
            return input.getName();
        }
    }

    private TaggedUtils() {
    }

    /**
     * Duplicates are kept, and nodes appear in input order, item by item.
     */
    public static Collection<StorageNode> allStorageNodesFor(final Collection<? extends Tagged> allTagged) {
        final List<StorageNode> allSns = Lists.newArrayList();

        for (final Tagged tagged : allTagged) {
            final Collection<? extends StorageNode> sns = tagged.getStorageNodes();

            allSns.addAll(sns);
        }

        return allSns;
    }

    public static Collection<TaggedAlbum> getDistinctSiblingAlbums(final Tagged... tagged) {
        // Items without a populated album are dropped before keys are built, so get() below is
        // only reached for populated albums.
        return selectTaggedAlbums(Iterables.filter(ImmutableList.copyOf(tagged), TaggedHasAlbum.INSTANCE));
    }

    public static Collection<TaggedAlbum> getDistinctSiblingAlbums(final Iterable<? extends Tagged> tagged) {
        // Copies to an array and reuses the varargs overload.
        return getDistinctSiblingAlbums(Iterables.toArray(tagged, Tagged.class));
    }

    private static Collection<TaggedAlbum> selectTaggedAlbums(final Iterable<? extends Tagged> iterable) {
        // ImmutableSet keeps the first of equal keys and preserves encounter order. The first item
        // of each folder-and-name pair decides which TaggedAlbum is returned.
        return extractTaggedAlbums(ImmutableSet.copyOf(Iterables.transform(Iterables.filter(iterable, new Predicate<Tagged>() {
            public boolean apply(Tagged input) {
                return input.getTaggedAlbum().populated();
            }
        }), new Function<Tagged, StorageNodeContainerAndAlbumKey>() {
            public StorageNodeContainerAndAlbumKey apply(Tagged tagged) {
                // Throws IllegalArgumentException if the album's storage nodes are null.
                return new StorageNodeContainerAndAlbumKey(tagged.getTaggedAlbum().get());
            }
        })));
    }

    private static Collection<TaggedAlbum> extractTaggedAlbums(final Collection<StorageNodeContainerAndAlbumKey> keys) {
        // Collections2.transform returns a lazy view over the key set.
        return Collections2.transform(keys, new Function<StorageNodeContainerAndAlbumKey, TaggedAlbum>() {
            public TaggedAlbum apply(StorageNodeContainerAndAlbumKey key) {
                return key.taggedAlbum;
            }
        });
    }

    public static Iterable<TaggedAlbum> getAlbumsFromOnlyAlbumsAndArtists(final Tagged... tagged) {
        return getAlbumsFromOnlyAlbumsAndArtists(ImmutableList.copyOf(tagged));
    }

    public static Iterable<TaggedAlbum> getAlbumsFromOnlyAlbumsAndArtists(final Iterable<Tagged> tagged) {
        // Only TaggedAlbum and TaggedArtist instances are considered; other Tagged kinds are
        // skipped.
        return selectTaggedAlbums(Iterables.filter(tagged, Predicates.or(Predicates.instanceOf(TaggedAlbum.class), Predicates.instanceOf(TaggedArtist.class))));
    }

    /**
     * Returns none, with a warning, when there are no albums. With two or more it warns and still
     * uses the first.
     */
    static Option<Album> onlyFirstOrNoAlbum(final Iterable<TaggedAlbum> distinctSiblingAlbums) {
        if (Iterables.isEmpty(distinctSiblingAlbums)) {
            PlatformAlbumMapperImpl.LOG.warn("Expected a " + TaggedAlbum.class.getSimpleName() + " after manual update but were none. Using old Album");
            return Option.none();
        }

        if (Iterables.size(distinctSiblingAlbums) != 1) {
            PlatformAlbumMapperImpl.LOG.warn("Expected only one distinct " + TaggedAlbum.class.getSimpleName() + " but were: " + distinctSiblingAlbums
                    + ". Maybe the files are in separate folders? Using first");
        }

        // albums is lazy, so only the first album is actually inferred here.
        return Option.some(albums(distinctSiblingAlbums).iterator().next());
    }

    static Iterable<Album> albums(final Iterable<TaggedAlbum> distinctSiblingAlbums) {
        // Lazy: each iteration infers again. MusicModelException is rethrown unchecked to fit
        // Function.
        return Iterables.transform(distinctSiblingAlbums, new Function<TaggedAlbum, Album>() {
            public Album apply(TaggedAlbum input) {
                try {
                    return Albums.infer(input);
                } catch (MusicModelException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }
}
