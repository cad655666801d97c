/*
 * Carries out one album's batch of file-path changes as a single step. execute first asks each
 * ChangeFilePathResponse for its target without moving anything, and records the source/target
 * pairs with one activity log each. It then passes all the pairs together to the album mapper's
 * moveAlbum and logs each result to the matching activity log. If no move failed, it tidies the
 * emptied source folders. Serialisation goes through a proxy that keeps the album, the title and a
 * copy of the responses.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.MutableResponseExecution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.file.util.CommonFileSystemAccess;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

class AggregatedFilePathResponse extends AggregatedResponse {


    /**
     * Album whose tracks are moved; it goes to moveAlbum and into the success message, and the
     * proxy carries it across serialisation.
     */
    private final Album album;

    public AggregatedFilePathResponse(Album album, String title, Collection<? extends FilenameUncompliantCanFixAssessmentPart> parts) {
        super(title, parts);
        this.album = album;
    }

    public AggregatedFilePathResponse(Album album, String title, List<? extends Response> responses) {
        super(title, responses);
        this.album = album;
    }



    /**
     * Serialisation hook: the stream holds the proxy instead of this object, with the responses
     * copied into an ImmutableList when it is written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new AggregatedFilePathResponseSerialisationProxy( album,  title, ImmutableList.copyOf( responses  ));
    }

    private final static class AggregatedFilePathResponseSerialisationProxy extends AggregatedResponseSerialisationProxy {

        private final Album album;

        public AggregatedFilePathResponseSerialisationProxy(Album album, String title, List<? extends Response> response) {
            super(title, response);
            this.album = album;
        }

        private Object readResolve() throws ObjectStreamException {
            return new AggregatedFilePathResponse(album, title, response);
        }
    }

    @Override
    public Execution execute(final ActivityLog activityLog, final Platform platform) {

        List<String> failureMsgs = Lists.newArrayList( );
        final List<ActivityLog> fileMoveActivities = Lists.newArrayList();

        // Pairs are kept in the order they were recorded, and the same index in fileMoveActivities
        // holds the log for each pair; the result loop below depends on that alignment.
        final List<Tuple<StorageNode, StorageNode>> movementTuples = Lists.newArrayList();

        for( Response response : getResponses() ) {
            // Every response must be a ChangeFilePathResponse; any other type makes this cast
            // throw ClassCastException.
            ChangeFilePathResponse changeFilePathResponse = (ChangeFilePathResponse) response;
            // The command only records the move and returns a started execution; the real moves
            // all happen together in moveAlbum below.
            changeFilePathResponse.moveIfTargetCanBeCalculated(activityLog, new ChangeFilePathResponse.MoveCommand() {
                @Override
                public Execution move(ActivityLog activityLog, StorageNode theSnToChange, StorageNode targetSn) {
                    movementTuples.add( new Tuple(theSnToChange, targetSn) );
                    fileMoveActivities.add( activityLog );
                    return MutableResponseExecution.begin();
                }
            }, movementTuples);
        }

        try {
            // One call moves every recorded pair and produces the album update, using
            // single-threaded throttled file access.
            AlbumMapper.MoveAlbumResult updateAndMovements = platform.getAlbumMapper().moveAlbum( album, CommonFileSystemAccess.SINGLE_THREADED_THROTTLED, movementTuples );

            List<Tuple<StorageNodeMovement, Execution>> movements = updateAndMovements.movements.movements ;

            int counter = 0;

            Collection<Execution> failures  = Lists.newArrayList();

            for( Tuple<StorageNodeMovement, Execution> movementExec : movements ) {
                // Each result is matched to its log by position, so this assumes moveAlbum reports
                // movements in the same order and number as movementTuples; for example, the third
                // result is logged to the third recorded log.
                ActivityLog fileMoveActivity = fileMoveActivities.get(counter++);

                // States other than SUCCESS and FAILURE are neither logged nor counted as
                // failures.
                switch( movementExec.b.getState() ) {
                    case SUCCESS:

                        fileMoveActivity.log(ActivityLog.Level.DEBUG, movementExec.b.getMessage());
                        break;

                    case FAILURE:

                        fileMoveActivity.log( ActivityLog.Level.DEBUG, movementExec.b.getMessage() );

                        failures.add(movementExec.b);

                        break;
                }
            }

            if( !failures.isEmpty() ) {
                // The album update from moveAlbum is attached even when some moves failed, and the
                // folder clean-up below is skipped.
                return FailedResponseExecution.of( failures ).update( updateAndMovements.albumUpdate );
            }

            // Groups pairs by the parent of their source node; for example, three tracks leaving
            // the same folder give one key holding three pairs.
            ImmutableListMultimap<StorageNode, Tuple<StorageNode, StorageNode>> snParentsToChildren = Multimaps.index(movementTuples, new Function<Tuple<StorageNode, StorageNode>, StorageNode>() {
                @Override
                public StorageNode apply(Tuple<StorageNode, StorageNode> input) {
                    return StorageNodeFunctions.GET_PARENT.apply( input.a );
                }
            });

            for( StorageNode parent : snParentsToChildren.keySet() ) {

                // Only the first pair of each folder goes to the clean-up, so it runs once per
                // source folder rather than once per track.
                Tuple<StorageNode, StorageNode> next = snParentsToChildren.get(parent).iterator().next();

                ChangeFilePathResponse.clearNonMusicFilesAndDeleteBranchIfPossible(next.a, next.b);
            }

            return
                    SuccessfulResponseExecution.costing(1)
                            .message( "Moved " + ModelUtils.getAlbumByArtistString(album))
                            .update( updateAndMovements.albumUpdate );

        } catch( StorageNodeStoreException e ) {
            failureMsgs.add("Failed to move tracks: " +  ExceptionUtils.getStackTrace( e ));
        } catch( IOException e ) {
            failureMsgs.add("Failed to move tracks: " +  ExceptionUtils.getStackTrace( e ));
        }

        // Reached only after one of the two caught exceptions; the messages are comma-joined, with
        // nulls skipped.
        return FailedResponseExecution.message( Joiner.on(",").skipNulls().join( failureMsgs ) );
    }

    @Override
    public String getDescriptor() {
        return getClass().getSimpleName();
    }
}
