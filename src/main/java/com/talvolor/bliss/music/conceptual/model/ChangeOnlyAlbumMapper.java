/*
 * Applies tag edits and file moves to an album's storage nodes and reports each one as an album
 * update carrying an unknown, completed compliance, without rebuilding any album index. Each
 * public operation builds a Callable through a protected factory method and runs it through
 * submit, which calls it on the caller's thread. Checked exceptions are mapped onto the method's
 * throws clause, and anything else is wrapped in a RuntimeException. moveAlbum also rolls the move
 * back when any movement did not succeed or the task threw. Change notifications are answered by
 * NullAlbumMapper, and the tag-index update always returns two empty lists.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.ExecutionPredicates;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.concurrent.RollbackCallable;
import com.talvolor.util.Tuple;
import com.talvolor.util.TuplePredicates;
import com.google.common.base.Optional;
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

public class ChangeOnlyAlbumMapper implements AlbumMapper {
	static final Logger LOG = Logger.getLogger(ChangeOnlyAlbumMapper.class);

	/**
	 * Supplies the per-node change that UpdateAllStorageNodesAlbumChangedCallable is built with.
	 */
	public interface StorageNodeUpdater {
		void update(StorageNode sn) throws IOException, StorageNodeStoreException;
	}
	
	/**
	 * Hands the album's storage nodes and the updater to the inherited update logic. Whatever
	 * changes that logic reports, the result is the same fixed update for the album.
	 */
	class UpdateAllStorageNodesAlbumChangedCallable extends StorageNodeUpdateCallable<AlbumMapper.AlbumUpdate>  {
		protected final Album album;
		
		public UpdateAllStorageNodesAlbumChangedCallable(Album album, StorageNodeUpdater storageNodeUpdater) {
			super(storageNodeUpdater);
			this.album = album;
		}
		
		@Override
		protected AlbumMapper.AlbumUpdate result(StorageNodeChanges storageNodeChanges) throws Exception {
			// The storageNodeChanges argument is not used; the update always names this album with
			// an unknown, completed compliance.
			return AlbumMapperAlbumUpdate.fromCompliancy(new IdentifiedImmutableCompliancy<>(-1L, album, ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED)));
		}

		@Override
		protected Collection<? extends StorageNode> getStorageNodes() {
			return album.getStorageNodes();
		}
		
	}
	
	/**
	 * Moves the given tracks of an album onto one target storage node and returns the same fixed
	 * album update as the tag callables.
	 */
	class DeleteSomeStorageNodesAlbumChangedCallable implements Callable<AlbumMapper.AlbumUpdate> {
		protected final Album album;
		protected final List<Track> tracks;
		private final FileSystemAccess fileAccess;
		private final StorageNode targetSn;
		
		public DeleteSomeStorageNodesAlbumChangedCallable(Album album, List<Track> tracks, FileSystemAccess fileAccess, StorageNode targetSn) {
			this.album = album;
			this.tracks = tracks;
			this.fileAccess = fileAccess;
			this.targetSn = targetSn;
		}
		
		@Override public AlbumMapper.AlbumUpdate call() throws IOException, StorageNodeStoreException, MusicModelException, InterruptedException {
			updateStorageNodes();
			
			return AlbumMapperAlbumUpdate.fromCompliancy(new IdentifiedImmutableCompliancy<>(-1L, album, ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED)));
		}

		protected StorageNodeChanges updateStorageNodes() throws IOException, StorageNodeStoreException {
			Collection<StorageNodeMovement> movements = Lists.newArrayList();
			
			for (Track track : tracks) {
				// The copy makes the movement sources the nodes the track had before moveTo ran,
				// whatever moveTo does to the track.
				List<StorageNode> trackStorageNodes = ImmutableList.<StorageNode> copyOf(track.getStorageNodes());
				track.moveTo(fileAccess, targetSn);
				for (StorageNode sn : trackStorageNodes) {
					// Each former node maps to targetSn, so a track with two nodes yields two
					// movements.
					movements.add(new StorageNodeMovement(sn, targetSn));
				}
			} 
			
			// The first two lists are empty; only the movements are filled.
			return new StorageNodeChanges(ImmutableList.<StorageNode> of(), ImmutableList.<StorageNode> of(), movements);
		}
		
	}
	
	public AlbumUpdate setAlbumName(Album album, String name) throws StorageNodeStoreException {
		Callable<AlbumMapper.AlbumUpdate> task = createChangeTagCallable(album, CommonTags.ALBUM_NAME, name);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			// An IOException from the tag write lands here and is wrapped, unlike in
			// setArtistName.
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate setArtistName(Album album, final String name) throws StorageNodeStoreException {
		Callable<AlbumMapper.AlbumUpdate> task = createChangeTagCallable(album, new StorageNodeUpdater() {
			@Override
			public void update(StorageNode sn) throws IOException, StorageNodeStoreException {
				final Set<Tag> tagsToSet = Sets.newHashSet();
				// Tag choice works like this. A node without album-artist support, or with no
				// album artist stored, gets only ARTIST. With album artist "Various" and artist
				// "various", both tags get the name. With album artist "Various" and artist "Bob",
				// only ALBUM_ARTIST changes.
				if (sn.supports(CommonTags.ALBUM_ARTIST) != TagSupport.OK) {
					tagsToSet.add(CommonTags.ARTIST);
				} else {
					try {
						String currentAlbumArtist = (String)sn.getProperty(CommonTags.ALBUM_ARTIST);
						if (currentAlbumArtist == null) {
							tagsToSet.add(CommonTags.ARTIST);
						} else {
							tagsToSet.add(CommonTags.ALBUM_ARTIST);
							if (currentAlbumArtist.equalsIgnoreCase(sn.getProperty(CommonTags.ARTIST))) {
								tagsToSet.add(CommonTags.ARTIST);
							}
						}
					} catch (UnsupportedPropertyRetrievalException e) {
						// Falls back to ARTIST when the supported tag still cannot be read.
						LOG.warn("Failed to retrieve album artist in "+sn+" even though we checked it supported it", e);
						tagsToSet.add(CommonTags.ARTIST);
					}
				}
				for (Tag tag : tagsToSet) {
					sn.setProperty(tag, name);
				}
				LOG.info("Set "+tagsToSet+" to "+name);
			}
		});
		try {
			return submit(task);
		} catch (IOException e) {
			// An IOException is reported as a StorageNodeStoreException here, to fit this method's
			// throws clause.
			throw new StorageNodeStoreException("Failed to update", e);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}

	public AlbumUpdate setAlbumYear(Album album, String year) throws StorageNodeStoreException {
		Callable<AlbumMapper.AlbumUpdate> task = createChangeTagCallable(album, CommonTags.YEAR, year);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}
	
	public AlbumUpdate setAlbumGenre(Album album, String genre) throws StorageNodeStoreException {
		Callable<AlbumMapper.AlbumUpdate> task = createChangeTagCallable(album, CommonTags.GENRE, genre);
		try {
			return submit(task);
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}
	
	public AlbumMapper.AlbumUpdate moveTrack(Album album,
			Track track, FileSystemAccess fileAccess, StorageNode targetSn)
			throws StorageNodeStoreException, IOException {
		Callable<AlbumMapper.AlbumUpdate> task = createMoveTrackCallable(album, track, fileAccess, targetSn);
		try {
			return submit(task);
		} catch (IOException e) {
			throw e;
		} catch (StorageNodeStoreException e) {
			throw e;
		} catch (MusicModelException e) {
			// A MusicModelException is rethrown with the track path and target path, to match the
			// declared throws clause.
			throw new StorageNodeStoreException("Failed to update music model after moving "+Tracks.filePath(track)+" to "+targetSn.getLibraryRelativePath(), e);
		} catch (Exception e) {
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}

	protected Callable<AlbumUpdate> createMoveTrackCallable(Album album,
			Track track, FileSystemAccess fileAccess, StorageNode targetSn) {
		return new DeleteSomeStorageNodesAlbumChangedCallable(album, ImmutableList.of(track), fileAccess, targetSn);
	}

	protected Callable<AlbumUpdate> createChangeTagCallable(Album album,
			Tag tag, String value) {
		return createChangeTagCallable(album, new PlainStorageNodeUpdater(tag, value));
	}
	
	protected Callable<AlbumUpdate> createChangeTagCallable(Album album, StorageNodeUpdater updater) {
		return new UpdateAllStorageNodesAlbumChangedCallable(album, updater);
	}
	
	/**
	 * Runs the task on the calling thread; it is protected so a subclass can run it elsewhere.
	 */
	protected <T> T submit(Callable<T> task) throws Exception {
		 return task.call();
	}
	
	static class MoveAlbumResults {
		/**
		 * Pairs a move result with NullAlbumUpdate.INSTANCE when the move needs no album update.
		 */
		public static MoveAlbumResult noUpdate(MovedAlbumResult doMove) {
			return new MoveAlbumResult(NullAlbumUpdate.INSTANCE, doMove);
		}
		
		
	}
	
	public MoveAlbumResult moveAlbum(Album album, FileSystemAccess fileAccess,
			List<Tuple<StorageNode, StorageNode>> toMove)
			throws StorageNodeStoreException, IOException {
		MoveAlbumCallable task = createMoveAlbumCallable(album, fileAccess, toMove);
		try {
			final MoveAlbumResult originalAttempt = submit(task);
			// Every tuple's second element must satisfy SUCCESS, or the move is rolled back. Even
			// then, the original result with its failed movements is still returned.
			if (!Iterables.all(originalAttempt.movements.movements, TuplePredicates.bPredicate(ExecutionPredicates.SUCCESS))) {
				task.rollback();
			}
			return originalAttempt;
		} catch (IOException e) {
			// The rollback runs before the exception is rethrown. A failure of the rollback itself
			// is only logged, so the caller sees the original exception.
			rollbackLogException(task);
			throw e;
		} catch (StorageNodeStoreException e) {
			rollbackLogException(task);
			throw e;
		}  catch (Exception e) {
			rollbackLogException(task);
			throw new RuntimeException("Exception occured executing "+task.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Returns the rollback result, or absent when the rollback itself threw.
	 */
	private <R,V> Optional<R> rollbackLogException(RollbackCallable<R, V> task) {
		try {
			return Optional.of(task.rollback());
		} catch (Exception e) {
			LOG.error("Failed to rollback "+task, e);
			return Optional.absent();
		}
	}
	
	protected MoveAlbumCallable createMoveAlbumCallable(Album album, FileSystemAccess fileAccess, 
			List<Tuple<StorageNode, StorageNode>> toMove) {
		return new MoveAlbumCallable(album, fileAccess, toMove);
	}
	
	@Override 
	public AlbumUpdate updated(Collection<? extends StorageNode> affected) {
		// Change notifications are answered by NullAlbumMapper.
		return NullAlbumMapper.INSTANCE.updated(affected);
	}
	
	@Override public AlbumUpdate deleted(Collection<? extends StorageNode> affected) {
		return NullAlbumMapper.INSTANCE.deleted(affected);
	}
	
	public Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex(Collection<? extends StorageNode> updatedStorageNodes, 
			Collection<? extends StorageNode> deletedStorageNodes, Iterable<StorageNodeMovement> moved) {
		// Always returns two empty lists, whatever nodes are passed.
		return Tuple.create(ImmutableList.<Album>of(), ImmutableList.<Album> of());
	}

}
