package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.tagindex.model.ImmutableStorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdateFunctions;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValueListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValuePredicates;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This TagStorValueListener listens for requests with StorageNode events
 * that have no TagStoreValue associated with them. Those events can be
 * passed into an untagged StorageNode listener. The Music model wrapped
 * by this object will never see those updates.
 */
public class StorageNodeWithNoPropertiesFilter implements TagStoreValueListener {

	private static final Logger LOG = Logger.getLogger(StorageNodeWithNoPropertiesFilter.class);
	private final TagStoreValueListener wrapped;
	private final StorageNotificationListener untaggedStorageNodeListener;

	public StorageNodeWithNoPropertiesFilter(
			ActivityStream activityStream,
			TagStoreValueListener wrapped,
			StorageNotificationListener untaggedStorageNodeListener) {
		this.wrapped = wrapped;

		this.untaggedStorageNodeListener = untaggedStorageNodeListener;
	}

	/**
	 * Splits one batch: updates that count as untagged go to the untagged listener as bare nodes,
	 * and the rest go to the wrapped listener with placeholder removals stripped. The wrapped
	 * listener is called even when nothing is left for it.
	 */
	@Override
	public void updates(List<? extends StorageNodeUpdate> snDiffs) {


		/*
		 * There may actually be a tagged event here that has a tag, but the value of that tag is unknown. Filter that out also.
		 * This is used by bliss to signify (at a high level) an untagged file.
		 */
		List<? extends StorageNodeUpdate> taggedSns =
				Lists.newArrayList(
						Iterables.filter(
								snDiffs,
								new Predicate<StorageNodeUpdate>() {
									public boolean apply(StorageNodeUpdate snDiff) {
										// An update whose unchanged, updated and removed sets are
										// all empty is dropped here, but it can still reach the
										// untagged listener, because getUntaggedExtant starts
										// again from the full batch.
										return ! snDiff.unchanged().isEmpty() || ! snDiff.updated().isEmpty() || ! snDiff.removed().isEmpty(); // TODO look at removed
									}
								}
								));
		
		// Drops existing nodes that have no album name or neither artist tag, and updates that
		// carry a placeholder or empty album or artist value.
		ImmutableList<StorageNodeUpdate> notUntaggedUpdates = ImmutableList.copyOf(
				Iterables.filter(
						taggedSns,
						Predicates.not(Predicates.or(
								UntaggedPredicates.NO_TAG_BUT_EXISTS,
								// Is there another tag version we could get here too?! Removal?
								UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE,
								UntaggedPredicates.ZERO_LENGTH_TAG
								))
						));

		// Each survivor is rebuilt with the same updated and unchanged values. Only its removed
		// values lose "Unknown Album" or "Unknown Artist" entries, so the wrapped model never sees
		// a placeholder being removed.
		List<StorageNodeUpdate> notUnknown = ImmutableList.copyOf(
				Lists.transform(
						notUntaggedUpdates,
						
						new Function<StorageNodeUpdate, StorageNodeUpdate>() {
							

							@Override
							public StorageNodeUpdate apply(StorageNodeUpdate input) {
								return 
										new ImmutableStorageNodeUpdate(input.storageNode())
										.updated(input.updated())
										.unchanged(input.unchanged())
										// Filter out Unknown removals
										.removed(
												ImmutableSet.copyOf(
														Collections2.filter(
																input.removed(),
																Predicates.not(
																		Predicates.or(
																				UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE.IS_ALBUM_UNKNOWN,
																				UntaggedPredicates.IS_VORTEXBOX_UNKNOWN_SN_UPDATE.IS_ARTIST_UNKNOWN
																				)
																		)
																
														)
												)
										)
										;
							}
							
						}
						
						));

		
		

		// TODO get only for events that are in 'deleted' form!!!!
		
		List<StorageNodeUpdate> untagged = getUntaggedExtant(snDiffs, notUntaggedUpdates);

		// Built only for the debug log below. It is empty when nothing is untagged.
		String untaggedExistingFilePaths = Joiner.on(", ").join(
				Iterables.transform(
						untagged,
						new Function<StorageNodeUpdate, String>() {
							@Override
							public String apply(StorageNodeUpdate input) {
								return input.storageNode().getLibraryRelativePath().getPath();
							}

						}
						));

		if (LOG.isDebugEnabled() && untaggedExistingFilePaths.length() > 0) {
			LOG.debug("Untagged existing files: " + untaggedExistingFilePaths);
			LOG.debug("Differences that caused the untagged event: " + snDiffs);
		}

		// The untagged listener is never called with an empty array.
		if (! untagged.isEmpty()) {
			untaggedStorageNodeListener.
			nodeUpdated(
					Iterables.toArray(
							Iterables.transform(
									untagged,
									StorageNodeUpdateFunctions.SN
									), StorageNode.class));
		}


		wrapped.updates(notUnknown);

	}

	/**
	 * Must be given the unrebuilt updates, not notUnknown. removeAll matches by equals, and
	 * rebuilt copies may not equal the originals, so everything would then count as untagged.
	 */
	private static List<StorageNodeUpdate> getUntaggedExtant(List<? extends StorageNodeUpdate> snUpdates, final List<? extends StorageNodeUpdate> taggedSns) {
		final List<StorageNodeUpdate> untagged = Lists.newArrayList(snUpdates);
		Iterables.removeAll(untagged, taggedSns);

		/**
		 * Only care about real files - TODO I assume this should in the 'untagged.plugin.music' module (so basically in its own project).
		 * Also, this may need to be a deletion detector?
		 */
		return ImmutableList.copyOf(Iterables.filter(untagged,
				new Predicate<StorageNodeUpdate>() {
					@Override
					public boolean apply(StorageNodeUpdate input) {
						// The identifier is treated as a filesystem path. Directories and missing
						// files are dropped, and each candidate costs one disk check.
						return (new File(input.storageNode().getIdentifer())).isFile();
					}
				}));
	}

	


	private static final
	class UntaggedPredicates {
		/**
		 * Values match ignoring case, so "unknown album" matches too.
		 */
		private static final WellKnownTagUntaggedPredicate
		IS_VORTEXBOX_UNKNOWN_SN_UPDATE = new WellKnownTagUntaggedPredicate("Unknown Album", "Unknown Artist");

		/**
		 * The same check, with empty strings as the placeholder album and artist values.
		 */
		private static final Predicate<StorageNodeUpdate>
		ZERO_LENGTH_TAG = new WellKnownTagUntaggedPredicate("", "");

		// Existing node lacking an album name, or lacking both artist and album artist
		private static final Predicate<StorageNodeUpdate>
		NO_TAG_BUT_EXISTS =
		Predicates.compose(
				
				Predicates.and(
				
				StorageNodePredicates.EXISTS	
				,
				Predicates.or(
						StorageNodePredicates.hasNo(
								CommonTags.ALBUM_NAME
								),
								Predicates.not(
										Predicates.or(
												StorageNodePredicates.has(
														CommonTags.ARTIST
														),
												StorageNodePredicates.has(
														CommonTags.ALBUM_ARTIST
														)
												)
												)
								))
						,
						StorageNodeUpdateFunctions.SN
				);	
	}

	/**
	 * True when the unchanged or updated values hold the given album value under ALBUM_NAME, or
	 * the given artist value under ARTIST. Removed values and ALBUM_ARTIST are not examined.
	 */
	private
	static final
	class
	WellKnownTagUntaggedPredicate
	implements
	Predicate<StorageNodeUpdate> {

		/**
		 * The enclosing filter reads these fields directly to screen removed values.
		 */
		private	final Predicate<TagStoreValue>
		IS_ALBUM_UNKNOWN;
		private
		final Predicate<TagStoreValue>
		IS_ARTIST_UNKNOWN;

		public
		WellKnownTagUntaggedPredicate(String unknownAlbum,
				String unknownArtist) {
			IS_ALBUM_UNKNOWN =
					Predicates.and(
							TagStoreValuePredicates.tag(CommonTags.ALBUM_NAME), 
							TagStoreValuePredicates.valueIgnoreCase(unknownAlbum)
							)

					;

			IS_ARTIST_UNKNOWN =
					Predicates.and(
							TagStoreValuePredicates.tag(CommonTags.ARTIST), 
							TagStoreValuePredicates.valueIgnoreCase(unknownArtist)
							);
		}

		@Override
		public boolean apply(StorageNodeUpdate input) {
			return
					! Iterables.isEmpty(Iterables.concat(Iterables.filter(input.unchanged(), (IS_ALBUM_UNKNOWN)), Iterables.filter(
							input.updated(),IS_ALBUM_UNKNOWN))) ||
							! Iterables.isEmpty(Iterables.concat(Iterables.filter(input.unchanged(), (IS_ARTIST_UNKNOWN)), Iterables.filter(
									input.updated(),(IS_ARTIST_UNKNOWN))))
									
									;
			
		
		}
	}

}
