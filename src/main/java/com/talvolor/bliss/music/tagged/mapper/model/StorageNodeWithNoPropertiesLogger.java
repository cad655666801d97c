/*
 * Wraps another TagStoreValueListener and splits each batch of storage node updates in two.
 * Updates with no unchanged, updated or removed values are dropped. Of the rest, any whose node
 * exists but lacks an album or artist tag, or whose album or artist value is a placeholder, is
 * held back. Held-back and dropped updates whose identifier names an existing regular file are
 * logged at debug level and sent as storage nodes to the untagged-node listener. The remaining
 * updates always go to the wrapped listener.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdateFunctions;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValueListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValuePredicates;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class StorageNodeWithNoPropertiesLogger implements TagStoreValueListener {

	/**
	 * Matches an update when any unchanged or updated value is the album tag equal to the album
	 * placeholder, or the artist tag equal to the artist placeholder, ignoring case; removed
	 * values are never examined.
	 */
	private static final class WellKnownTagUntaggedPredicate implements Predicate<StorageNodeUpdate> {
		private final Predicate<TagStoreValue> IS_ALBUM_UNKNOWN;
		private final Predicate<TagStoreValue> IS_ARTIST_UNKNOWN;

		public WellKnownTagUntaggedPredicate(String unknownAlbum, String unknownArtist) {
			this.IS_ALBUM_UNKNOWN = Predicates.and(TagStoreValuePredicates.tag(CommonTags.ALBUM_NAME),
					TagStoreValuePredicates.valueIgnoreCase(unknownAlbum));
			this.IS_ARTIST_UNKNOWN = Predicates.and(TagStoreValuePredicates.tag(CommonTags.ARTIST),
					TagStoreValuePredicates.valueIgnoreCase(unknownArtist));
		}

		@Override public boolean apply(StorageNodeUpdate input) {
			// Returns false only when both concatenations are empty; e.g. an update whose one
			// match is an updated ARTIST of "unknown artist" makes the second non-empty, so the
			// result is true.
			if(Iterables.isEmpty(Iterables.concat(
					Iterables.filter(input.unchanged(), IS_ALBUM_UNKNOWN),
					Iterables.filter(input.updated(), IS_ALBUM_UNKNOWN))) &&
				Iterables.isEmpty(Iterables.concat(
						Iterables.filter(input.unchanged(), IS_ARTIST_UNKNOWN),
						Iterables.filter(input.updated(), IS_ARTIST_UNKNOWN))))
				return false;
			else
				return true;
		}
	}

	private final static class UntaggedPredicates {

		private static final Predicate<StorageNodeUpdate> VORTEXBOX = new WellKnownTagUntaggedPredicate("Unknown Album", "Unknown Artist");
		private static final Predicate<StorageNodeUpdate> ZERO_LENGTH_TAG = new WellKnownTagUntaggedPredicate("", "");
		/**
		 * Tests the update's storage node rather than its values: true when the node exists yet
		 * has the album or the artist property unset.
		 */
		private static final Predicate<StorageNodeUpdate> NO_TAG_BUT_EXISTS = Predicates.compose(Predicates.and(
				StorageNodePredicates.EXISTS,
				Predicates.or(
						StorageNodePredicates.hasNo(CommonTags.ALBUM_NAME),
						StorageNodePredicates.hasNo(CommonTags.ARTIST))),
				StorageNodeUpdateFunctions.SN);
	}

	private static final Logger LOG = Logger.getLogger(StorageNodeWithNoPropertiesLogger.class);

	private final StorageNotificationListener untaggedStorageNodeListener;
	private final TagStoreValueListener wrapped;


    public StorageNodeWithNoPropertiesLogger(ActivityStream activityStream, TagStoreValueListener wrapped,
                                             StorageNotificationListener untaggedStorageNodeListener) {
        this.wrapped = wrapped;
        this.untaggedStorageNodeListener = untaggedStorageNodeListener;
    }

    @Override public void updates(List<? extends StorageNodeUpdate> snDiffs) {
    	// Keeps updates carrying at least one unchanged, updated or removed value, so empty ones
    	// never reach the wrapped listener, though they can still be reported as untagged below.
    	List<? extends StorageNodeUpdate> taggedSns = Lists.newArrayList(Iterables.filter(snDiffs, new Predicate<StorageNodeUpdate>() {
			@Override public boolean apply(StorageNodeUpdate update) {
				return (update.unchanged().isEmpty() &&
						update.updated().isEmpty() &&
						update.removed().isEmpty()) ?
								false : true;
			}
		}));

    	// An update matching any of the three untagged tests is excluded; this list is exactly
    	// what the wrapped listener receives.
    	ImmutableList<StorageNodeUpdate> notUnknown = ImmutableList.copyOf(Iterables.filter(taggedSns, Predicates.not(Predicates.or(
    			UntaggedPredicates.NO_TAG_BUT_EXISTS,
    			UntaggedPredicates.VORTEXBOX,
    			UntaggedPredicates.ZERO_LENGTH_TAG
    			))));

		// The whole original batch minus what is forwarded, so empty updates count too, narrowed
		// to files present on disk.
		List<StorageNodeUpdate> untagged = getUntaggedExtant(snDiffs, notUnknown);

		String untaggedExistingFilePaths = Joiner.on(", ").join(
				Iterables.transform(untagged,
						new Function<StorageNodeUpdate, String>() {
							@Override public String apply(StorageNodeUpdate snu) {
								return snu.storageNode().getLibraryRelativePath().getPath();
							}
						}));

		if(LOG.isDebugEnabled() && untaggedExistingFilePaths.length()>0) {
			LOG.debug("Untagged existing files: " + untaggedExistingFilePaths);
			LOG.debug("Differences that caused the untagged event: " + snDiffs);
		}

    	if(!untagged.isEmpty()) {
			untaggedStorageNodeListener.nodeUpdated(Iterables.toArray(
					Iterables.transform(untagged, StorageNodeUpdateFunctions.SN),
					StorageNode.class));
    	}

		// Called for every batch, even when every update was held back and the list is empty.
		wrapped.updates(notUnknown);
    }

	/**
	 * Removal relies on StorageNodeUpdate equality, so each element of snDiffs equal to one in the
	 * second list goes; survivors stay only if their identifier, read as a path, is an existing
	 * regular file, which excludes directories and missing paths.
	 */
	private static List<StorageNodeUpdate> getUntaggedExtant(List<? extends StorageNodeUpdate> snDiffs,
			List<? extends StorageNodeUpdate> taggedSns) {
		List<StorageNodeUpdate> untagged = Lists.newArrayList(snDiffs);
		Iterables.removeAll(untagged, taggedSns);
		return ImmutableList.copyOf(Iterables.filter(untagged, new Predicate<StorageNodeUpdate>() {
			@Override public boolean apply(StorageNodeUpdate update) {
				return new File(update.storageNode().getIdentifer()).isFile();
			}
		}));
	}

}
