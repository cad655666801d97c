/*
 * Keeps a tag index and a writeable music model in step with changes to storage nodes, building on
 * the callables of ChangeOnlyAlbumMapper. Each entry point (tag changes, track moves, album moves
 * and their rollback, and the updated and deleted notifications) ends in
 * updateAndDeleteFromTagIndex. That method stores and deletes nodes in the tag index, turns the
 * resulting node updates into tagged updates and deletions, sends album and artist removals to a
 * deletion strategy, and reports which albums were updated and which a deletion may have changed.
 * Callers then write albums back to the music model and wrap the chosen album as an AlbumUpdate,
 * or as NullAlbumUpdate when there is none. Track and album moves lock updates on the storage
 * notification bus for their source and destination nodes and unlock them in a finally block.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.ExecutionPredicates;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.mapper.model.ListeningUnsupportedMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeUpdateToTaggedTransformer;
import com.talvolor.bliss.music.tagged.query.QueryForTagged;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicates;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.util.Option;
import com.talvolor.util.Optionals;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PlatformAlbumMapperImpl extends ChangeOnlyAlbumMapper {
	
	static final Logger LOG = Logger.getLogger(PlatformAlbumMapperImpl.class);
	
	private final TagIndex tagIndex;
	private final WriteableMusicModel musicModel;
	/**
	 * Built from the same tag index in the constructor; used to query tagged albums and to turn
	 * node updates into tagged updates and deletions.
	 */
	private final ListeningUnsupportedMusicModel taggedMusicModel;
	private final StorageNotificationBus storageNotificationBus;

	public PlatformAlbumMapperImpl(TagIndex tagIndex, WriteableMusicModel musicModel, StorageNotificationBus storageNotificationBus) {
		super();
		this.tagIndex = tagIndex;
		this.musicModel = musicModel;
		this.taggedMusicModel = new ListeningUnsupportedMusicModel(tagIndex);
		this.storageNotificationBus = storageNotificationBus;
	}

	/**
	 * Updates the tag index, then reports one album: the first updated album, else the first
	 * possibly-changed one. That album is written to the music model and read back by artist name
	 * and album name, so the result is the model's copy. With neither, it falls back to the tagged
	 * album in the updated nodes, else the one in the move destinations, else defaultAlbum as the
	 * model now holds it.
	 */
	private AlbumUpdate updateTagIndexAndMusicModelFromStorageNodes(final Option<Album> defaultAlbum, final Collection<? extends StorageNode> updatedStorageNodes,
			final Collection<? extends StorageNode> deletedStorageNodes, final Iterable<StorageNodeMovement> moved) throws MusicModelException {
		Tuple<Iterable<Album>, Iterable<Album>> updatedAndDeleted = updateAndDeleteFromTagIndex(updatedStorageNodes, deletedStorageNodes, moved);
		final Iterable<Album> updated = updatedAndDeleted.a;
		final Iterable<Album> deleted = updatedAndDeleted.b;
		Option<Album> album = Options.headOrNone(Iterables.concat(updated, deleted)).map(
				new Option.Function<Album, Option<Album>>() {
					@Override
					public Option<Album> run(Album contained) {
						// An album with no tracks is still written and returned; the warning lists
						// both candidate sets to show where it was chosen from.
						if (contained.getTracks().isEmpty()) {
							LOG.warn("Chosen updated album has no tracks: " + contained + " chosen from updated: " + Joiner.on(",").join(updated) + " and deleted: " + Joiner.on(",").join(deleted));
						}
						try {
							musicModel.updateAlbum(contained);
							return Option.some(musicModel.getCompliancy(musicModel.getIdForArtistAlbum(Artists.artistIterableName(contained.getArtists()), contained.getName())).getElement()); 
						} catch (MusicModelException e) {
							throw new RuntimeException("Failed to update changed album: " + ModelUtils.getAlbumByArtistString(contained), e);
						} 
					}
				}).getOrElse(new Supplier<Option<Album>>() {
					@Override
					public Option<Album> get() {
						if (!updatedStorageNodes.isEmpty()) {
							return createAlbumForSns(updatedStorageNodes);
						} else if (!Iterables.isEmpty(moved)) {
							return createAlbumForSns(Iterables.transform(moved, StorageNodeMovement.TO));
						} else {
							// Reached only when nothing was updated or moved; an empty
							// defaultAlbum gives None, and so NullAlbumUpdate.
							return defaultAlbum.map(new Option.Function<Album, Album>() {
								@Override
								public Album run(Album contained) {
									return musicModel.getCompliancy(musicModel.getIdForArtistAlbum(Artists.artistIterableName(contained.getArtists()), contained.getName())).getElement();
								}
							});
						}
					}
							
					// Queries the tag index for albums tagged with an album name in the given
					// nodes; onlyFirstOrNoAlbum cuts the result down to at most one album.
					private Option<Album> createAlbumForSns(Iterable<? extends StorageNode> updatedStorageNodes) {
						QueryForTagged<TaggedAlbum> queryForAlbumsInUpdatesSns = QueryForTagged.<TaggedAlbum> create(taggedMusicModel).tagged(CommonTags.ALBUM_NAME).in(updatedStorageNodes);
						Collection<TaggedAlbum> taggedAlbums =  tagIndex.retrieve(queryForAlbumsInUpdatesSns).unmodifiableCollection();
						return TaggedUtils.onlyFirstOrNoAlbum(taggedAlbums);
					}
				});
		return albumUpdateOrNull(album);
	}

	/**
	 * Never returns null: Some(album) becomes AlbumUpdates.of(album) and None becomes the shared
	 * NullAlbumUpdate.INSTANCE.
	 */
	private AlbumUpdate albumUpdateOrNull(Option<Album> album) {
		return album.map(new Option.Function<Album, AlbumUpdate>() {
			@Override
			public AlbumUpdate run(Album contained) {
				return AlbumUpdates.of(contained);
			}
		}).getOrElse(NullAlbumUpdate.INSTANCE);
	}
	
	/**
	 * Used for album moves and their rollback: the albums found by the tag index update are
	 * dropped, and only the caller's album is written to the music model and reported.
	 */
	private AlbumUpdate updateTagIndexAndMusicModelFromAlbum(Option<Album> updatedAlbum, final Collection<? extends StorageNode> updatedStorageNodes,
			final Collection<? extends StorageNode> deletedStorageNodes, final Iterable<StorageNodeMovement> moved) throws MusicModelException {
		updateAndDeleteFromTagIndex(updatedStorageNodes, deletedStorageNodes, moved);
		if (updatedAlbum.populated()) {
			musicModel.updateAlbum(updatedAlbum.get());
		}
		return albumUpdateOrNull(updatedAlbum);
	}
	
	/**
	 * Writes every album on the updated side to the music model but reports only one, the first
	 * updated album or else the first possibly-changed one; albums on the second side are never
	 * written here.
	 */
	private AlbumUpdate updateTagIndexAndMusicModelFromAlbum(final Collection<? extends StorageNode> updatedStorageNodes,
			final Collection<? extends StorageNode> deletedStorageNodes, final Iterable<StorageNodeMovement> moved) throws MusicModelException {
		Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex = updateAndDeleteFromTagIndex(updatedStorageNodes, deletedStorageNodes, moved);
		for (Album album : updateAndDeleteFromTagIndex.a) {
			musicModel.updateAlbum(album);			
		}
		return albumUpdateOrNull(Options.headOrNone(Iterables.concat(updateAndDeleteFromTagIndex.a, updateAndDeleteFromTagIndex.b)));
	}

	/**
	 * Returns a pair: a holds the updated sibling albums plus each album that lost deleted nodes,
	 * b holds albums that a deletion may have changed but that were neither removed, updated nor
	 * moved from.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex(final Collection<? extends StorageNode> updatedStorageNodes, final Collection<? extends StorageNode> deletedStorageNodes,
			final Iterable<StorageNodeMovement> moved) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Will update the tag index with updates: " + updatedStorageNodes);
			LOG.debug("Will update the tag index with deletions: " + deletedStorageNodes);
		}
		// Each deleted node's cache is flushed before any lookup below or the index deletion reads
		// the node.
		for (StorageNode deletedStorageNode : deletedStorageNodes) {
			deletedStorageNode.flushCache();
		}
		// Albums of deleted nodes are looked up before the tag index changes below. Nodes with no
		// album are dropped, and the (node, album id) pairs are grouped by album id, so two
		// deleted tracks of one album give one entry holding both nodes.
		Stream<Tuple<? extends StorageNode, Option<Compliancy<Album>>>> albumsForSns = deletedStorageNodes.stream().map(sn -> Tuple.create(sn, musicModel.getAlbumForStorageNode(sn)));
		Set<Tuple<? extends StorageNode, Long>> collect = albumsForSns
				.map(tuple -> Tuple.create(tuple.a, Optionals.fromOption(tuple.b)))
				.filter(tuple -> tuple.b.isPresent())
				.map(tuple -> Tuple.create(tuple.a, tuple.b.get()))
				.map(tuple -> Tuple.create(tuple.a, tuple.b.getId()))
				.collect(Collectors.toSet());
		Map<Long, Collection<StorageNode>> albumIdsToDeletedSns = Multimaps.transformValues(
				Multimaps.index(collect, tuple -> tuple.b), 
				tuple -> (StorageNode) tuple.a
		).asMap();
		// Stores updated nodes and move destinations, then deletes deleted nodes and move sources,
		// copying every resulting node update into one list in that order.
		List<StorageNodeUpdate> updates = ImmutableList.copyOf(Iterables.concat(
				tagIndex.storeQuietly(updatedStorageNodes.toArray(new StorageNode[updatedStorageNodes.size()])),
				tagIndex.storeQuietly(Iterables.toArray(Iterables.transform(moved, StorageNodeMovement.TO), StorageNode.class)),
				tagIndex.deleteQuietly(deletedStorageNodes.toArray(new StorageNode[deletedStorageNodes.size()])),
				tagIndex.deleteQuietly(Iterables.toArray(Iterables.transform(moved, StorageNodeMovement.FROM), StorageNode.class)))
				);
		if (LOG.isDebugEnabled()) {
			LOG.debug("storageNodeUpdates: " + updates);			
		}
		StorageNodeUpdateToTaggedTransformer.TaggedUpdates createTagged = new StorageNodeUpdateToTaggedTransformer(taggedMusicModel, updates).createTagged();
		Set<Tagged> taggedUpdates = createTagged.updates;
		Set<Tagged> taggedDeletions = createTagged.deletions;
		if (LOG.isDebugEnabled()) {			
			LOG.debug("taggedUpdates: " + taggedUpdates);
			LOG.debug("taggedDeletions: " + taggedDeletions);
		}
		// True when none of the album's storage nodes is the source of a move, so albums that
		// leave by a move are neither treated as removed nor as possibly updated.
		Predicate<TaggedAlbum> taggedAlbumWasNotMovedFrom = new Predicate<TaggedAlbum>() {
			@Override
			public boolean apply(TaggedAlbum taggedAlbum) {
				return !Iterables.any(moved, Predicates.compose(Predicates.in(taggedAlbum.getStorageNodes()), StorageNodeMovement.FROM));
			}
		};
		// Deletions that are neither albums nor artists leave the album in place, so they count
		// together with the updates.
		Collection<TaggedAlbum> distinctSiblingAlbumsUpdated = TaggedUtils.getDistinctSiblingAlbums(Iterables.concat(taggedUpdates, TaggedUtils.getNonAlbumsOrArtists(taggedDeletions)));
		// A lazy filtered view: the move predicate runs again each time it is iterated, here and
		// in sendDeletes.
		Iterable<TaggedAlbum> distinctSiblingAlbumsRemoved = Iterables.filter(TaggedUtils.getAlbumsFromOnlyAlbumsAndArtists(taggedDeletions), taggedAlbumWasNotMovedFrom);
		// Candidates start as siblings of every deleted tagged item plus the siblings of each
		// removed album; removed albums, updated albums and albums with a moved-from node are then
		// taken out. Example: if album X is removed and its sibling Y is neither removed nor
		// updated, Y stays and is reported on the b side.
		Collection<TaggedAlbum> possibleUpdatesIfNotDeleted = Sets.newHashSet(TaggedUtils.getDistinctSiblingAlbums(taggedDeletions.toArray(new Tagged[taggedDeletions.size()])));
		possibleUpdatesIfNotDeleted.addAll(ImmutableSet.copyOf(Iterables.concat(Iterables.transform(distinctSiblingAlbumsRemoved, TaggedFunctions.TaggedAlbumFunctions.SIBLING_ALBUMS))));
		possibleUpdatesIfNotDeleted.removeAll(ImmutableList.copyOf(distinctSiblingAlbumsRemoved));
		possibleUpdatesIfNotDeleted.removeAll(distinctSiblingAlbumsUpdated);
		Iterables.removeIf(possibleUpdatesIfNotDeleted, Predicates.not(taggedAlbumWasNotMovedFrom));
		if (LOG.isDebugEnabled()) {			
			LOG.debug("possibleUpdatesIfNotDeleted: " + possibleUpdatesIfNotDeleted);
			LOG.debug("distinctSiblingAlbumsUpdated: " + distinctSiblingAlbumsUpdated);
			LOG.debug("distinctSiblingAlbumsRemoved: " + distinctSiblingAlbumsRemoved);
		}
		// An artist change keeps the album's name, so the album is paired with each artist removed
		// from its nodes: the album under the old artist goes, as the album under an old name does.
		List<Tuple<TaggedAlbum, TaggedArtist>> albumsOfRemovedArtists = taggedDeletions.stream()
				.filter(tagged -> tagged instanceof TaggedArtist && tagged.getTaggedAlbum().populated())
				.<Tuple<TaggedAlbum, TaggedArtist>>map(tagged -> Tuple.create(tagged.getTaggedAlbum().get(), (TaggedArtist) tagged))
				.filter(tuple -> taggedAlbumWasNotMovedFrom.apply(tuple.a))
				.collect(Collectors.toList());
		// Removals reach the music model before the albums of deleted nodes are read back below.
		sendDeletes(distinctSiblingAlbumsRemoved, albumsOfRemovedArtists);
		// For each album that owned a deleted node and is still in the music model (a null from
		// getCompliancy drops it), yields the album with those nodes taken out by
		// Albums.removeStorageNodes.
		Set<Album> extantAlbumsForDeletedStorageNodes = albumIdsToDeletedSns.entrySet().stream()
				.map(entry -> Tuple.create(Optional.ofNullable(musicModel.getCompliancy(entry.getKey())), entry.getValue()))
				.filter(tuple -> tuple.a.isPresent())
				.map(tuple -> Tuple.create(tuple.a.get().getElement(), tuple.b))
				.map(tuple -> Albums.removeStorageNodes(tuple.a, tuple.b))
				.collect(Collectors.toSet());
		return Tuple.create(
				Iterables.concat(TaggedUtils.albums(distinctSiblingAlbumsUpdated), extantAlbumsForDeletedStorageNodes),
				TaggedUtils.albums(possibleUpdatesIfNotDeleted));
}

	/**
	 * Each removed album is paired with the artist it deduces and joined with the (album, removed
	 * artist) pairs; the grouped deletion strategy then decides and runs the music model changes
	 * for all of them together.
	 */
	private void sendDeletes(Iterable<TaggedAlbum> distinctSiblingAlbumsRemoved, Iterable<Tuple<TaggedAlbum, TaggedArtist>> albumsOfRemovedArtists) {
		new GroupedDefaultMusicModelDeletionStrategy(Iterables.concat(
				Iterables.transform(distinctSiblingAlbumsRemoved, new Function<TaggedAlbum, Tuple<TaggedAlbum, TaggedArtist>>() {
					@Override
					public Tuple<TaggedAlbum, TaggedArtist> apply(TaggedAlbum arg0) {
						return Tuple.create(arg0, arg0.deduceArtist());
					}
				}), albumsOfRemovedArtists), taggedMusicModel, musicModel).decideUpdates().run();
	}
	
	/**
	 * Tag changes run the superclass's node update, then write to the music model only the albums
	 * found from the updated nodes.
	 */
	@Override
	protected Callable<AlbumUpdate> createChangeTagCallable(Album album, StorageNodeUpdater updater) {
			return new UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable(album, updater);
	}
	
	@Override
	protected Callable<AlbumUpdate> createMoveTrackCallable(final Album album, final Track track, final FileSystemAccess fileAccess, StorageNode targetSn) {
		// Overrides call so that bus updates for the track's current nodes and the target node
		// stay locked while the move runs and the index is updated.
		return new DeleteSomeStorageNodesAlbumChangedCallable(album, ImmutableList.of(track), fileAccess, targetSn) {
			@Override
			public AlbumUpdate call() throws IOException, StorageNodeStoreException, MusicModelException, InterruptedException {
				// tracks is the single-track list passed to the superclass constructor.
				Collection<StorageNode> oldSns = ImmutableList.copyOf(Iterables.transform(tracks, CompliancyFunctions.STORAGE_NODE_FOR_TRACK));
				StorageNode[] oldSnsArray = oldSns.toArray(new StorageNode[oldSns.size()]);
				storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(oldSnsArray));
				storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(targetSn));
				try {
					StorageNodeChanges updateStorageNodes = updateStorageNodes();
					// Only nodes that exist after the change count as created, and only nodes gone
					// from storage count as removed, so nodes the change did not reach never go to
					// the tag index.
					Collection<StorageNode> successfullyCreated = Collections2.filter(ImmutableList.copyOf(updateStorageNodes.updated), StorageNodePredicates.EXISTS);
					Collection<StorageNode> successfullyRemoved = Collections2.filter(ImmutableList.copyOf(updateStorageNodes.deleted), Predicates.not(StorageNodePredicates.EXISTS));
					// The moved track's album is the default when neither the index results nor
					// the nodes give an album.
					AlbumUpdate updateTagIndexAndMusicModelFromStorageNodes = updateTagIndexAndMusicModelFromStorageNodes(Option.some(album), successfullyCreated, successfullyRemoved, updateStorageNodes.moved);
					return updateTagIndexAndMusicModelFromStorageNodes;
				} finally {
					storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(oldSnsArray));
					storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(targetSn));
				}
			}
		};
	}
	
	@Override
	protected MoveAlbumCallable createMoveAlbumCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
		return new MoveAlbumAndInformPlatformCallable(album, fileAccess, toMove);
	}

	/**
	 * Moves an album's files through the superclass, then passes only the moves that succeeded to
	 * the tag index and music model, both on call and on rollback.
	 */
	private class MoveAlbumAndInformPlatformCallable extends MoveAlbumCallable {

		public MoveAlbumAndInformPlatformCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
			super(album, fileAccess, toMove);
		}
		
		@Override
		public MoveAlbumResult call() throws Exception {
			// Each pair in toMove is (source, destination); both sides stay locked on the bus for
			// the whole move.
			StorageNode[] sources = getSources(toMove);
			StorageNode[] destinations =  getDestinations(toMove);
			lockUpdates(sources);
			lockUpdates(destinations);
			try {
				MovedAlbumResult doMove = doMove();
				if (LOG.isDebugEnabled()) {
					LOG.debug("Movement results: " + doMove);
				}
				List<Tuple<StorageNodeMovement, Execution>> movements = doMove.movements;
				Iterable<StorageNodeMovement> successfulMovements = calculateSuccessfulMovements(movements);
				// No plain updates or deletions: the tag index sees only the successful moves and
				// doMove.album is written to the music model. The result pairs that update with
				// the movements and the callable's original album.
				MoveAlbumResult moveAlbumResult = new MoveAlbumResult(updateTagIndexAndMusicModelFromAlbum(Option.some(doMove.album), ImmutableList.of(), ImmutableList.of(), successfulMovements), new MovedAlbumResult(album, doMove.movements));
				return moveAlbumResult;
			} finally {
				unlockUpdates(sources);
				unlockUpdates(destinations);
			}
		}

		/**
		 * Keeps the movements whose Execution passes ExecutionPredicates.SUCCESS and drops the
		 * Execution; the result is a lazy view over the list.
		 */
		private Iterable<StorageNodeMovement> calculateSuccessfulMovements(List<Tuple<StorageNodeMovement, Execution>> movements) {
			return Iterables.transform(Iterables.filter(movements, Predicates.compose(ExecutionPredicates.SUCCESS, Tuple.<Execution>getB())), TupleFunctions.<StorageNodeMovement, Execution>A());
		}

		/**
		 * Takes the second element of each pair, the destination; getSources takes the first.
		 */
		private StorageNode[] getDestinations(List<StorageNodeMovement> movements) {
			return (StorageNode[]) Iterables.toArray(Collections2.transform(movements, TupleFunctions.<StorageNode, StorageNode>B()), StorageNode.class);
		}

		private StorageNode[] getSources(List<StorageNodeMovement> movements) {
			return (StorageNode[]) Iterables.toArray(Collections2.transform(movements, TupleFunctions.<StorageNode, StorageNode>A()), StorageNode.class);
		}

		private void unlockUpdates(StorageNode[] storageNodes)	throws InterruptedException {
			storageNotificationBus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(storageNodes));
		}

		private void lockUpdates(StorageNode[] storageNodes) {
			storageNotificationBus.lockUpdates(StorageNotificationPredicates.forStorageNodes(storageNodes));
		}

		/**
		 * Locks the nodes of the movements to undo, lets the superclass undo them, then passes the
		 * successful undo movements to the tag index and writes the rolled-back album. The
		 * superclass result is returned unchanged.
		 */
		@Override
		public AlbumMapper.MoveAlbumResult rollback() throws Exception {
			List<StorageNodeMovement> toRollback = calculateToRollback();
			StorageNode[] sources = getSources(toRollback);
			StorageNode[] destinations =  getDestinations(toRollback);
			lockUpdates(sources);
			lockUpdates(destinations);
			try {
				AlbumMapper.MoveAlbumResult rollback = super.rollback();
				Iterable<StorageNodeMovement> successfulMovements = calculateSuccessfulMovements(rollback.movements.movements);
				updateTagIndexAndMusicModelFromAlbum(Option.some(rollback.movements.album), ImmutableList.of(), ImmutableList.of(), successfulMovements);
				return rollback;
			} finally {
				unlockUpdates(sources);
				unlockUpdates(destinations);
			}
		}
	}

	class UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable extends UpdateAllStorageNodesAlbumChangedCallable {

		public UpdateAllStorageNodesAlbumChangedThenUpdateMMCallable(Album album, StorageNodeUpdater storageNodeUpdater) {
			super(album, storageNodeUpdater);
		}
		
		/**
		 * Deleted and moved lists are empty, so only the updated nodes reach the tag index.
		 */
		@Override
		public AlbumUpdate call() throws Exception {
			StorageNodeChanges updateStorageNodes = updateStorageNodes();
			return updateTagIndexAndMusicModelFromAlbum(updateStorageNodes.updated, Collections.<StorageNode>emptyList(), Collections.<StorageNodeMovement>emptyList());
		}
	}
	
	@Override
	public AlbumUpdate updated(final Collection<? extends StorageNode> affected) {
		return submitUpdateTagIndexAndMusicModel(affected, Collections.<StorageNode>emptyList(), Collections.<StorageNodeMovement>emptyList());
	}

	/**
	 * Any failure from submit, checked or not, comes back as a RuntimeException whose message
	 * carries the full stack trace.
	 */
	private AlbumUpdate submitUpdateTagIndexAndMusicModel(final Collection<? extends StorageNode> updated, final Collection<? extends StorageNode> deleted, final Collection<StorageNodeMovement> moved) {
		Callable<AlbumUpdate> task = new Callable<AlbumUpdate>() {
			@Override
			public AlbumUpdate call() throws Exception {
				return updateTagIndexAndMusicModelFromAlbum(updated, deleted, moved);
			}
		};
		try {
			return submit(task);
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName() + "\n" + ExceptionUtils.getStackTrace(e), e);
		}
	}
	
	@Override
	public AlbumUpdate deleted(final Collection<? extends StorageNode> affected) {
		return submitUpdateTagIndexAndMusicModel(Collections.<StorageNode>emptyList(), affected, Collections.<StorageNodeMovement>emptyList());
	}
}
