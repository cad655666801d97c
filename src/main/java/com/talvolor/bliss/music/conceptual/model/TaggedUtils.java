/*
 * Static helpers that filter tagged items, reduce them to distinct albums, and convert those
 * albums to Album models. Selection runs through selectTaggedAlbums: each item with a populated
 * tagged album becomes a StorageNodeContainerAndAlbumKey, so same-named albums whose first nodes
 * share a parent folder collapse into one. The public entry points differ only in the type filter
 * applied before that step. Their results are views, and the transforms run when the results are
 * iterated.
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

	private TaggedUtils() {
	}

	/**
	 * Matches items that are themselves a TaggedAlbum or a TaggedArtist.
	 */
	private static final Predicate<Tagged> IS_ALBUM_OR_ARTIST = Predicates.or(Predicates.instanceOf(TaggedAlbum.class),
			Predicates.instanceOf(TaggedArtist.class));

	public static class TaggedName implements Function<Tagged, String> {
		public static final Function<Tagged, String> INSTANCE = new TaggedName();

		@Override
		public String apply(Tagged tagged) {
			return tagged.getName();
		}
	}

	/**
	 * Concatenates nodes without removing duplicates, so two items that share a node add it twice.
	 * Empty input returns an empty new list.
	 */
	public static Collection<StorageNode> allStorageNodesFor(Collection<? extends Tagged> allTagged) {
		List<StorageNode> allSns = Lists.newArrayList();
		for (Tagged tagged : allTagged) {
			allSns.addAll(tagged.getStorageNodes());
		}
		return allSns;
	}

	/**
	 * A 'sibling' is some {@link Tagged} from the same {@link StorageNode}
	 * parent. It does not apply for storage nodes without a parent
	 */
	public static Collection<TaggedAlbum> getDistinctSiblingAlbums(Tagged... tagged) {
		// Example: three tracks of one album in folder A and one track of it in folder B give two
		// albums, one per folder.
		return selectTaggedAlbums(Iterables.filter(ImmutableList.copyOf(tagged), TaggedHasAlbum.INSTANCE));
	}

	public static Collection<TaggedAlbum> getDistinctSiblingAlbums(Iterable<? extends Tagged> tagged) {
		// The input is copied into an array so the varargs overload can do the work.
		return getDistinctSiblingAlbums((Tagged[]) Iterables.toArray(tagged, Tagged.class));
	}

	public final static class TaggedHasAlbum implements Predicate<Tagged> {
		public static final Predicate<Tagged> INSTANCE = new TaggedHasAlbum();

		@Override
		public boolean apply(Tagged input) {
			// get() is called on an item's album only after this test passes.
			return input.getTaggedAlbum().populated();
		}
	}

	private static Collection<TaggedAlbum> selectTaggedAlbums(Iterable<? extends Tagged> iterable) {
		// ImmutableSet.copyOf keeps the first key of each equal group in iteration order, so the
		// first album seen represents its duplicates. The key constructor throws if an album's
		// storage nodes are null.
		return extractTaggedAlbums(
				ImmutableSet.copyOf(Iterables.transform(Iterables.filter(iterable, new Predicate<Tagged>() {
					@Override
					public boolean apply(Tagged input) {
						return input.getTaggedAlbum().populated();
					}
				}), new Function<Tagged, StorageNodeContainerAndAlbumKey>() {
					@Override
					public StorageNodeContainerAndAlbumKey apply(Tagged tagged) {
						return new StorageNodeContainerAndAlbumKey(tagged.getTaggedAlbum().get());
					}
				})));
	}

	private static Collection<TaggedAlbum> extractTaggedAlbums(Collection<StorageNodeContainerAndAlbumKey> keys) {
		// A view over the immutable key set that maps each key to its album on access.
		return Collections2.transform(keys, new Function<StorageNodeContainerAndAlbumKey, TaggedAlbum>() {
			@Override
			public TaggedAlbum apply(StorageNodeContainerAndAlbumKey key) {
				return key.taggedAlbum;
			}
		});

	}

	public static Iterable<TaggedAlbum> getAlbumsFromOnlyAlbumsAndArtists(Tagged... tagged) {
		return getAlbumsFromOnlyAlbumsAndArtists(ImmutableList.copyOf(tagged));
	}

	public static Iterable<TaggedAlbum> getAlbumsFromOnlyAlbumsAndArtists(Iterable<? extends Tagged> tagged) {
		return selectTaggedAlbums(Iterables.filter(tagged, IS_ALBUM_OR_ARTIST));
	}

	/**
	 * Keeps everything except albums and artists, such as tracks, and then reduces those items to
	 * their distinct albums.
	 */
	public static Iterable<TaggedAlbum> getNonAlbumsOrArtists(Iterable<Tagged> tagged) {
		return selectTaggedAlbums(Iterables.filter(tagged, Predicates.not(IS_ALBUM_OR_ARTIST)));
	}

	static Option<Album> onlyFirstOrNoAlbum(Iterable<TaggedAlbum> distinctSiblingAlbums) {
		if (!Iterables.isEmpty(distinctSiblingAlbums)) {
			// Finding more than one album is logged but not rejected, and the first album in set
			// order is used.
			if (Iterables.size(distinctSiblingAlbums) != 1) {
				PlatformAlbumMapperImpl.LOG.warn("Expected only one distinct " + TaggedAlbum.class.getSimpleName()
						+ " but were: " + distinctSiblingAlbums + ". Maybe the files are in separate folders? Using first");
			}
			// Because the transform is lazy, Albums.infer runs only for the first album here.
			return Option.some(albums(distinctSiblingAlbums).iterator().next());
		}
		PlatformAlbumMapperImpl.LOG.warn("Expected a " + TaggedAlbum.class.getSimpleName()
				+ " after manual update but were none. Using old Album");
		// Empty input gives none after a warning, so the caller keeps its existing album.
		return Option.none();
	}

	static Iterable<Album> albums(Iterable<TaggedAlbum> distinctSiblingAlbums) {
		return Iterables.transform(distinctSiblingAlbums, new Function<TaggedAlbum, Album>() {
			@Override
			public Album apply(TaggedAlbum taggedAlbum) {
				try {
					return Albums.infer(taggedAlbum);
				} catch (MusicModelException e) {
					// The checked MusicModelException is rethrown unchecked, because
					// Function.apply cannot declare it. The error therefore appears wherever the
					// returned iterable is consumed.
					throw Throwables.propagate(e);
				}
			}
		});
	}
}
