/*
 * Moves an album's track files as one rollback-capable step and records the outcome of each
 * reported movement. doMove passes the movements to the file access layer, whose listener reports
 * each as moved, copied but not deleted, not moved, or blocked by an existing destination; each
 * report is paired with a success or failure Execution, and the album field is updated for moves
 * and copies. rollback reverses the movements whose destination now exists and whose source does
 * not, starting from the album as doMove left it.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.concurrent.RollbackCallable;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class MoveAlbumCallable implements RollbackCallable<AlbumMapper.MoveAlbumResult, AlbumMapper.MoveAlbumResult> {

	/**
	 * Copied once at construction into an immutable list, so later changes to the caller's list do
	 * not affect it.
	 */
	protected List<StorageNodeMovement> toMove;
	/**
	 * Reassigned by the listeners in both doMove and rollback, so the album state carries over
	 * from one to the other.
	 */
	protected Album album;

	private FileSystemAccess fileAccess;

	public MoveAlbumCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
		this.album = album;
		this.fileAccess = fileAccess;
		this.toMove = ImmutableList.copyOf(Iterables.transform(toMove, StorageNodeMovement.FROM_TUPLE));
	}

	@Override
	public AlbumMapper.MoveAlbumResult call() throws Exception {
		return ChangeOnlyAlbumMapper.MoveAlbumResults.noUpdate(doMove());
	}

	public AlbumMapper.MovedAlbumResult doMove() throws Exception {
		List<Tuple<StorageNodeMovement, Execution>> intendedToExecution = Lists.newArrayList();
		fileAccess.move(new FileSystemAccess.MovementListener() {

			@Override
			public void trackMoved(Tuple<StorageNode, StorageNode> movement) {
				album = album.movedTrack(movement.a(), movement.b());
				intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
						Execution.success("Moved " + movement.a().getLibraryRelativePath() + " to "
								+ movement.b().getLibraryRelativePath())));
			}

			@Override
			public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e) {
				// The source still exists after a failed delete, so the destination is added as a
				// further track instead of replacing the source.
				album = album.addedTrack(movement.b());
				intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement), Execution.failed(
						"Failed to delete " + movement.a().getLibraryRelativePath() + " after copying to "
								+ movement.b().getLibraryRelativePath() + ": " + e.getMessage())));
			}

			@Override
			public void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e) {
				// A failed move leaves the album unchanged and is only recorded as a failure.
				intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
						Execution.failed("Failed to move " + movement.a().getLibraryRelativePath() + " to "
								+ movement.b().getLibraryRelativePath() + ": " + e.getMessage())));
			}

			@Override
			public void destinationExists(Tuple<StorageNode, StorageNode> movement) {
				intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement), Execution.failed(
						"Failed to move " + movement.a().getLibraryRelativePath() + " to " + movement.b()
								.getLibraryRelativePath() + " because the file already existed")));
			}

		}, Iterables.toArray(toMove, Tuple.class));
		// The result holds one entry per reported movement, in the order the listener received
		// them.
		return new AlbumMapper.MovedAlbumResult(album, intendedToExecution);
	}

	@Override
	public AlbumMapper.MoveAlbumResult rollback() throws Exception {
		// Each entry goes from the former destination back to the former source; when none
		// qualify, an empty array is passed to move.
		List<StorageNodeMovement> toRollback = calculateToRollback();

		List<Tuple<StorageNodeMovement, Execution>> intendedToExecution = Lists.newArrayList();
		fileAccess.move(new FileSystemAccess.MovementListener() {

			@Override
			public void trackMoved(Tuple<StorageNode, StorageNode> movement) {
				Collection<? extends StorageNode> knownSns = album.getStorageNodes();
				// The album is changed only if it still lists the rollback source and does not
				// already list its target, so a track it no longer knows is not re-pointed.
				if (knownSns.contains(movement.a()) && !knownSns.contains(movement.b())) {
					album = album.movedTrack(movement.a(), movement.b());
				}
				intendedToExecution.add(Tuple.create(StorageNodeMovement.FROM_TUPLE.apply(movement),
						Execution.success("Moved " + movement.a().getLibraryRelativePath() + " to "
								+ movement.b().getLibraryRelativePath())));
			}

			@Override
			public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e) {
				// Unlike in doMove, a copy without delete is not recorded in the result; only the
				// album gains the track.
				album = album.addedTrack(movement.b());
			}

			@Override
			public void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e) {
				// Failed rollback moves are logged rather than added to the result, so the
				// returned executions list only successful rollback moves.
				ChangeOnlyAlbumMapper.LOG.warn("Couldn't move " + movement.a() + " to " + movement.b() + " when attempting rollback", e);
			}

			@Override
			public void destinationExists(Tuple<StorageNode, StorageNode> movement) {
				ChangeOnlyAlbumMapper.LOG.warn("Couldn't move " + movement.a() + " to " + movement.b()
						+ " when attempting rollback because " + movement.b() + " already exists");
			}
		}, Iterables.toArray(toRollback, Tuple.class));
		return ChangeOnlyAlbumMapper.MoveAlbumResults.noUpdate(new AlbumMapper.MovedAlbumResult(album, intendedToExecution));
	}

	/**
	 * @return the reversed movements whose destination exists and whose source no longer does
	 */
	protected List<StorageNodeMovement> calculateToRollback() {
		List<StorageNodeMovement> toRollback = Lists.newArrayList();
		for (StorageNodeMovement snMovement : toMove) {
			if (snMovement.b().exists() && !snMovement.a().exists()) {
				toRollback.add(snMovement.reverse());
			}
		}
		return toRollback;
	}
}
