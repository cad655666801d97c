/*
 * Applies album-level tag changes and file moves by building a Callable for each request and
 * passing it to submit, which here calls it on the caller's thread. The tag setters share one
 * callable that runs a StorageNodeUpdater against the album's storage nodes. Moves go through
 * either a per-track callable or a callable driven by FileSystemAccess listener callbacks. Results
 * report the album's compliance as unknown with id -1, or a NullAlbumUpdate plus one Execution per
 * movement. Each public method translates the task's exceptions into its own declared types.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Applies tag changes and file movements to the storage nodes of an album, reporting the album's compliance as unknown.
 * Each change is run as a task through {@link #submit(Callable)}.
 */
public class ChangeOnlyAlbumMapper implements AlbumMapper {
	/**
	 * Moves the given tracks to targetSn and reports the album's compliance as unknown with id -1;
	 * moveTrack uses it through createMoveTrackCallable.
	 */
	class DeleteSomeStorageNodesAlbumChangedCallable implements Callable<AlbumUpdate> {
		protected final Album album;
		protected final List<Track> tracks;
		private final FileSystemAccess fileAccess;
		private final StorageNode targetSn;

		public DeleteSomeStorageNodesAlbumChangedCallable(Album album, List<Track> tracks, FileSystemAccess fileAccess,
		        StorageNode targetSn) {
			this.album = album;
			this.tracks = tracks;
			this.fileAccess = fileAccess;
			this.targetSn = targetSn;
		}

		@Override
		public AlbumUpdate call() throws IOException, StorageNodeStoreException, MusicModelException, InterruptedException {
			// The StorageNodeChanges returned is not used here; the result depends only on the
			// album passed in.
			updateStorageNodes();
			return AlbumMapperAlbumUpdate.fromCompliancy(new IdentifiedImmutableCompliancy<>(-1L, album,
			        ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED)));
		}

		protected StorageNodeChanges updateStorageNodes() throws IOException, StorageNodeStoreException {
			Collection<StorageNodeMovement> movements = Lists.newArrayList();
			for (Track track : tracks) {
				// For every storage node of a track, calls track.moveTo with the whole track and
				// records a movement from that node to targetSn, so a track with two nodes yields
				// two movements.
				for (StorageNode sn : track.getStorageNodes()) {
					track.moveTo(fileAccess, targetSn);
					movements.add(new StorageNodeMovement(sn, targetSn));
				}
			}
			// Reports no added or deleted nodes, only the movements.
			return new StorageNodeChanges(ImmutableList.of(), ImmutableList.of(), movements);
		}
	}

	/**
	 * Moves a list of source-to-destination pairs through FileSystemAccess and records an
	 * Execution for each outcome the listener reports.
	 */
	protected static class MoveAlbumCallable
			implements Callable<Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>>> {
		protected Album album;
		private FileSystemAccess fileAccess;
		protected List<StorageNodeMovement> toMove;

		public MoveAlbumCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
			this.album = album;
			this.fileAccess = fileAccess;
			// Converts each pair to a StorageNodeMovement once, into an immutable list.
			this.toMove = ImmutableList.copyOf(Iterables.transform(toMove, StorageNodeMovement.FROM_TUPLE));
		}

		@Override
		public Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>> call() throws Exception {
			// Keeps only the per-movement executions and returns NullAlbumUpdate; the moved album
			// is available only from doMove.
			return new Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>>(NullAlbumUpdate.INSTANCE,
			        doMove().movements);
		}

		public MovedAlbumResult doMove() throws Exception {
			// Final so the anonymous listener can append to it; entries follow the order in which
			// the listener is called.
			final List<Tuple<StorageNodeMovement, Execution>> intendedToExecution = Lists.newArrayList();
			fileAccess.move(new FileSystemAccess.MovementListener() {
				@Override
				public void trackMoved(Tuple<StorageNode, StorageNode> movement) {
					// Replaces the album field, so after doMove it reflects every reported move,
					// and a second doMove would start from that moved album.
					album = album.movedTrack(movement.a, movement.b);
					intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
					        SuccessfulResponseExecution.costing(0)
					                .message("Moved " + movement.a.getLibraryRelativePath() + " to " + movement.b.getLibraryRelativePath())));
				}

				@Override
				public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e) {
					// The source was not deleted, so only the destination is added as a track and
					// the source track stays.
					album = album.addedTrack(movement.b);
					intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
					        FailedResponseExecution.message("Failed to delete " + movement.a.getLibraryRelativePath()
					                + " after copying to " + movement.b.getLibraryRelativePath() + ": " + e.getMessage())));
				}

				@Override
				public void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e) {
					intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
					        FailedResponseExecution.message("Failed to move " + movement.a.getLibraryRelativePath() + " to "
					                + movement.b.getLibraryRelativePath() + ": " + e.getMessage())));
				}

				@Override
				public void destinationExists(Tuple<StorageNode, StorageNode> movement) {
					intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
					        FailedResponseExecution.message("Failed to move " + movement.a.getLibraryRelativePath() + " to "
					                + movement.b.getLibraryRelativePath() + " because the file already existed")));
				}
			}, Iterables.toArray(toMove, Tuple.class));
			return new MovedAlbumResult(album, intendedToExecution);
		}

		/**
		 * Pairs the album after all reported moves with the executions recorded for it.
		 */
		protected static class MovedAlbumResult {
			protected final Album album;
			protected final List<Tuple<StorageNodeMovement, Execution>> movements;

			private MovedAlbumResult(Album album, List<Tuple<StorageNodeMovement, Execution>> movements) {
				this.album = album;
				this.movements = movements;
			}

			@Override
			public String toString() {
				return "[" + getClass().getSimpleName() + "] Resulting album: " + album + ", movements: " + movements;
			}
		}
	}

	/**
	 * Applies one change to a single storage node; the tag setters supply one through
	 * createChangeTagCallable.
	 */
	public static interface StorageNodeUpdater {
		void update(StorageNode storageNode) throws IOException, StorageNodeStoreException;
	}

	/**
	 * Gives its base class the album's storage nodes and, whatever changes come back, reports
	 * unknown compliance with id -1.
	 */
	class UpdateAllStorageNodesAlbumChangedCallable extends StorageNodeUpdateCallable<AlbumUpdate> {
		protected final Album album;

		public UpdateAllStorageNodesAlbumChangedCallable(Album album, StorageNodeUpdater storageNodeUpdater) {
			super(storageNodeUpdater);
			this.album = album;
		}

		@Override
		protected AlbumUpdate result(StorageNodeChanges storageNodeChanges) throws Exception {
			return AlbumMapperAlbumUpdate.fromCompliancy(new IdentifiedImmutableCompliancy<>(-1L, album,
			        ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED)));
		}

		@Override
		protected Collection<? extends StorageNode> getStorageNodes() {
			return album.getStorageNodes();
		}
	}

	/**
	 * Package-visible and used by the artist updater in setArtistName.
	 */
	static final Logger LOG = Logger.getLogger(ChangeOnlyAlbumMapper.class);

	/**
	 * Wraps any exception other than StorageNodeStoreException, IOException included, in a
	 * RuntimeException; setAlbumYear and setAlbumGenre do the same.
	 */
	public AlbumUpdate setAlbumName(Album album, String name) throws StorageNodeStoreException {
		Callable<AlbumUpdate> task = createChangeTagCallable(album, CommonTags.ALBUM_NAME, name);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate setArtistName(Album album, final String name) throws StorageNodeStoreException {
		Callable<AlbumUpdate> task = createChangeTagCallable(album, new StorageNodeUpdater() {
			@Override
			public void update(StorageNode sn) throws IOException, StorageNodeStoreException {
				Set<Tag> tagsToSet = Sets.newHashSet();
				// A node that does not support album artist gets only ARTIST.
				if (sn.supports(CommonTags.ALBUM_ARTIST) != TagSupport.OK) {
					tagsToSet.add(CommonTags.ARTIST);
				} else {
					try {
						String currentAlbumArtist = sn.getProperty(CommonTags.ALBUM_ARTIST);
						// Example: album artist "A" with artist "a" sets both tags to name; album
						// artist "A" with artist "B" sets only ALBUM_ARTIST and leaves the track
						// artist; no album artist sets only ARTIST.
						if (currentAlbumArtist != null) {
							tagsToSet.add(CommonTags.ALBUM_ARTIST);
							if (currentAlbumArtist.equalsIgnoreCase(sn.getProperty(CommonTags.ARTIST))) {
								tagsToSet.add(CommonTags.ARTIST);
							}
						} else {
							tagsToSet.add(CommonTags.ARTIST);
						}
					} catch (UnsupportedPropertyRetrievalException e) {
						LOG.warn("Failed to retrieve album artist in " + sn + " even though we checked it supported it", e);
						// A failed read falls back to setting ARTIST only.
						tagsToSet.add(CommonTags.ARTIST);
					}
				}
				for (Tag tag : tagsToSet) {
					sn.setProperty(tag, name);
				}
				LOG.info("Set " + tagsToSet + " to " + name);
			}
		});
		try {
			return submit(task);
		} catch (IOException e) {
			throw new StorageNodeStoreException("Failed to update", e);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate setAlbumYear(Album album, String year) throws StorageNodeStoreException {
		Callable<AlbumUpdate> task = createChangeTagCallable(album, CommonTags.YEAR, year);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate setAlbumGenre(Album album, String genre) throws StorageNodeStoreException {
		Callable<AlbumUpdate> task = createChangeTagCallable(album, CommonTags.GENRE, genre);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate moveTrack(Album album, Track track, FileSystemAccess fileAccess, StorageNode targetSn)
	        throws StorageNodeStoreException, IOException {
		Callable<AlbumUpdate> task = createMoveTrackCallable(album, track, fileAccess, targetSn);
		try {
			return submit(task);
		} catch (IOException e) {
			throw e;
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (MusicModelException e) {
			throw new StorageNodeStoreException(
			        "Failed to update music model after moving " + Tracks.filePath(track) + " to "
			                + targetSn.getLibraryRelativePath(),
			        e);
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	protected Callable<AlbumUpdate> createMoveTrackCallable(Album album, Track track, FileSystemAccess fileAccess,
	        StorageNode targetSn) {
		// Wraps the single track in a one-element list; being protected, a subclass can return
		// another callable.
		return new DeleteSomeStorageNodesAlbumChangedCallable(album, ImmutableList.of(track), fileAccess, targetSn);
	}

	protected Callable<AlbumUpdate> createChangeTagCallable(Album album, Tag tag, String value) {
		return createChangeTagCallable(album, new PlainStorageNodeUpdater(tag, value));
	}

	protected Callable<AlbumUpdate> createChangeTagCallable(Album album, StorageNodeUpdater updater) {
		return new UpdateAllStorageNodesAlbumChangedCallable(album, updater);
	}

	/**
	 * Runs the task directly on the calling thread and lets its exception through for the caller
	 * to translate.
	 */
	protected <T> T submit(Callable<T> task) throws Exception {
		return task.call();
	}

	public Tuple<AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>> moveAlbum(Album album, FileSystemAccess fileAccess,
	        List<Tuple<StorageNode, StorageNode>> toMove) throws StorageNodeStoreException, IOException {
		MoveAlbumCallable task = createMoveAlbumCallable(album, fileAccess, toMove);
		try {
			return submit(task);
		} catch (IOException e) {
			throw e;
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception surfaces here as RuntimeException.
			throw new RuntimeException("Exception occured executing " + task.getClass().getSimpleName(), e);
		}
	}

	protected MoveAlbumCallable createMoveAlbumCallable(Album album, FileSystemAccess fileAccess,
	        List<Tuple<StorageNode, StorageNode>> toMove) {
		return new MoveAlbumCallable(album, fileAccess, toMove);
	}

	@Override
	public AlbumUpdate updated(Collection<? extends StorageNode> affected) {
		return NullAlbumMapper.INSTANCE.updated(affected);
	}

	public Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex(
	        Collection<? extends StorageNode> updatedStorageNodes, Collection<? extends StorageNode> deletedStorageNodes,
	        Iterable<StorageNodeMovement> moved) {
		// Reports no albums updated and none deleted, whatever nodes are passed.
		return Tuple.create(ImmutableList.<Album> of(), ImmutableList.<Album> of());
	}
}
