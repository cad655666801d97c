/*
 * Performs a batch of storage-node moves for one album through FileSystemAccess and keeps an
 * immutable Album value in step with each outcome. In doMove the listener reassigns the shared
 * album field on each callback and pairs each reported movement with a success or failure
 * Execution; call wraps that result. rollback is meant to run after doMove: it reads the file
 * system to find the moves that fully completed, reverses them with a second listener, and
 * continues from the album value doMove left behind.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.concurrent.RollbackCallable;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Moves the storage nodes of an album, keeping the logical album in step with each move.
 * <p/>
 * The moves that completed can be reversed with rollback.
 */
public class MoveAlbumCallable implements RollbackCallable<AlbumMapper.MoveAlbumResult, AlbumMapper.MoveAlbumResult> {

    /**
     * Reassigned, not mutated, whenever a callback reports a completed or partial move, since
     * movedTrack and addedTrack return an Album; rollback starts from whatever value doMove left
     * here.
     */
    protected Album album;
    private FileSystemAccess fileAccess;
    protected List<StorageNodeMovement> toMove;

    public MoveAlbumCallable(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) {
        this.album = album;
        this.fileAccess = fileAccess;
        // The tuples are converted once into an immutable list, so later changes to the caller's
        // list affect neither doMove nor the candidates calculateToRollback checks.
        this.toMove = ImmutableList.copyOf(Iterables.transform(toMove, StorageNodeMovement.FROM_TUPLE));
    }

    @Override
    public AlbumMapper.MoveAlbumResult call() throws Exception {
        return ChangeOnlyAlbumMapper.MoveAlbumResults.noUpdate(doMove());
    }

    public AlbumMapper.MovedAlbumResult doMove() throws Exception {
        // Final so the anonymous listener can append to it; entries arrive in the order the file
        // layer reports outcomes, one for each callback.
        final List<Tuple<StorageNodeMovement, Execution>> intendedToExecution = Lists.newArrayList();
        fileAccess.move(
                new FileSystemAccess.MovementListener() {
                    @Override
                    public void trackMoved(Tuple<StorageNode, StorageNode> movement) {
                        // replace source with destination
                        album = album.movedTrack(movement.a, movement.b);
                        // Recorded as a success costing zero, with a message naming both
                        // library-relative paths.
                        intendedToExecution.add(new Tuple<StorageNodeMovement, Execution>(
                                StorageNodeMovement.FROM_TUPLE.apply(movement),
                                SuccessfulResponseExecution.costing(0).message("Moved " + movement.a.getLibraryRelativePath() + " to " + movement.b.getLibraryRelativePath())
                        ));
                    }

                    @Override
                    public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e) {
                        // just add destination (deleted failed)
                        album = album.addedTrack(movement.b);
                        // The source stays in the album because its file still exists, so the
                        // album lists both copies; the failure message carries the delete
                        // exception's message.
                        intendedToExecution.add(new Tuple<StorageNodeMovement, Execution>(
                                StorageNodeMovement.FROM_TUPLE.apply(movement),
                                FailedResponseExecution.message("Failed to delete " + movement.a.getLibraryRelativePath() + " after copying to " + movement.b.getLibraryRelativePath() + ": " + e.getMessage())
                        ));
                    }

                    // Neither this callback nor destinationExists touches the album, because
                    // nothing reached the destination; both only record a failure.
                    @Override
                    public void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e) {
                        intendedToExecution.add(new Tuple<StorageNodeMovement, Execution>(
                                StorageNodeMovement.FROM_TUPLE.apply(movement),
                                FailedResponseExecution.message("Failed to move " + movement.a.getLibraryRelativePath() + " to " + movement.b.getLibraryRelativePath() + ": " + e.getMessage())));
                    }

                    @Override
                    public void destinationExists(Tuple<StorageNode, StorageNode> movement) {
                        intendedToExecution.add(new Tuple<StorageNodeMovement, Execution>(
                                StorageNodeMovement.FROM_TUPLE.apply(movement),
                                FailedResponseExecution.message("Failed to move " + movement.a.getLibraryRelativePath() + " to " + movement.b.getLibraryRelativePath() + " because the file already existed")));
                    }
                },
                Iterables.toArray(toMove, Tuple.class)
        );

        return new AlbumMapper.MovedAlbumResult(album, intendedToExecution);
    }

    /**
     * Moves back every storage node that was moved; failures are only logged.
     */
    @Override
    public AlbumMapper.MoveAlbumResult rollback() throws Exception {
        // Reversals come from the current file system state rather than from the outcomes doMove
        // recorded.
        final List<StorageNodeMovement> toRollback = calculateToRollback();
        // Unlike doMove, only successful reversals are recorded here; the failure callbacks below
        // log instead.
        final List<Tuple<StorageNodeMovement, Execution>> intendedToExecution = Lists.newArrayList();
        fileAccess.move(
                new FileSystemAccess.MovementListener() {
                    @Override
                    public void trackMoved(Tuple<StorageNode, StorageNode> movement) {
                        // replace source with destination (don't do anything if the destination has already been logically added to the album)
                        Collection<? extends StorageNode> knownSns = album.getStorageNodes();
                        // Here a is the node moved to earlier and b the original location; the
                        // guard skips the logical move when the album no longer lists a or already
                        // lists b, so b is not added twice.
                        if (knownSns.contains(movement.a) && !knownSns.contains(movement.b)) {
                            album = album.movedTrack(movement.a, movement.b);
                        }
                        intendedToExecution.add(new Tuple<StorageNodeMovement, Execution>(
                                StorageNodeMovement.FROM_TUPLE.apply(movement),
                                SuccessfulResponseExecution.costing(0).message("Moved " + movement.a.getLibraryRelativePath() + " to " + movement.b.getLibraryRelativePath())));
                    }

                    // No execution entry is recorded for this case, and the moved-to node stays in
                    // the album alongside the original location.
                    @Override
                    public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> movement, Exception e) {
                        // that is ok, just add where it used to be to logical album
                        album = album.addedTrack(movement.b);
                    }

                    @Override
                    public void couldntMove(Tuple<StorageNode, StorageNode> movement, Exception e) {
                        // Rollback failures go to ChangeOnlyAlbumMapper.LOG at warn level and
                        // leave both the album and the result list unchanged.
                        ChangeOnlyAlbumMapper.LOG.warn("Couldn't move " + movement.a + " to " + movement.b + " when attempting rollback", e);
                    }

                    @Override
                    public void destinationExists(Tuple<StorageNode, StorageNode> movement) {
                        ChangeOnlyAlbumMapper.LOG.warn("Couldn't move " + movement.a + " to " + movement.b + " when attempting rollback because " + movement.b + " already exists");
                    }
                },
                Iterables.toArray(toRollback, Tuple.class)
        );

        return ChangeOnlyAlbumMapper.MoveAlbumResults.noUpdate(new AlbumMapper.MovedAlbumResult(album, intendedToExecution));
    }

    /**
     * Builds the reversed movements for those storage nodes that were actually moved.
     *
     * @return the movements that undo the completed moves
     */
    protected List<StorageNodeMovement> calculateToRollback() {
        final List<StorageNodeMovement> toRollback = Lists.newArrayList();
        // Example: a move A to B that completed leaves B present and A absent, so B to A is
        // queued; after copiedButNotDeleted or destinationExists both exist, and after couldntMove
        // B is absent, so neither is reversed.
        for (StorageNodeMovement snMovement : toMove) {
            // destination exists yet the source doesn't (entirely moved successfully)
            if (snMovement.b.exists() && !snMovement.a.exists()) {
                toRollback.add(snMovement.reverse());
            }
        }
        return toRollback;
    }

}
