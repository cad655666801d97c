/*
 * Carries out a batch of file path changes for one album as a single album move. execute first
 * asks each contained ChangeFilePathResponse to work out its target, collecting source/target node
 * pairs and their per-file activities through a callback. It then passes all pairs to the
 * platform's album mapper in one call and marks each activity from its matching movement result.
 * When every move succeeds, it tidies the source directories. The album travels with the title and
 * responses, including through the serialization proxy.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.MutableResponseExecution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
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

import org.apache.commons.lang.exception.ExceptionUtils;

class AggregatedFilePathResponse extends AggregatedResponse
{
    private static final class AggregatedFilePathResponseSerialisationProxy extends
            AggregatedResponse.AggregatedResponseSerialisationProxy
    {
        private final Album album;

        public AggregatedFilePathResponseSerialisationProxy(final Album album, final String title,
                final List<? extends Response> responses)
        {
            super(title, responses);
            this.album = album;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new AggregatedFilePathResponse(album, title, response);
        }
    }

    private final Album album;

    /**
     * The two constructors differ only in what they hand to AggregatedResponse. Both store the
     * album the same way.
     */
    public AggregatedFilePathResponse(final Album album, final String title,
            final Collection<? extends FilenameUncompliantCanFixAssessmentPart> fileziss)
    {
        super(title, fileziss);
        this.album = album;
    }

    public AggregatedFilePathResponse(final Album album, final String title, final List<? extends Response> responses)
    {
        super(title, responses);
        this.album = album;
    }

    /**
     * Serialization writes a proxy over an ImmutableList copy of the responses, so the proxy holds
     * a fixed list.
     */
    private Object writeReplace() throws ObjectStreamException
    {
        return new AggregatedFilePathResponseSerialisationProxy(album, title, ImmutableList.copyOf(responses));
    }

    @Override
    public Execution execute(final Activity containerActivity, final Platform platform)
    {
        // These lists are filled in step. The callback appends one pair and its activity together,
        // so index i of fileMoveActivities belongs to movementTuples entry i. failureMsgs is only
        // filled by the catch blocks below.
        final List<String> failureMsgs = Lists.newArrayList();
        final List<Activity> fileMoveActivities = Lists.newArrayList();
        final List<Tuple<StorageNode, StorageNode>> movementTuples = Lists.newArrayList();

        for (final Response r : getResponses())
        {
            // Every contained response must be a ChangeFilePathResponse. Any other type fails here
            // with a ClassCastException.
            ChangeFilePathResponse x = ((ChangeFilePathResponse) r);
            x.moveIfTargetCanBeCalculated(containerActivity, new ChangeFilePathResponse.MoveCommand()
            {
                @Override
                public Execution move(final Activity moveActivity, final StorageNode theSnToChange,
                        final StorageNode targetSn)
                {
                    movementTuples.add(new Tuple<StorageNode, StorageNode>(theSnToChange, targetSn));
                    fileMoveActivities.add(moveActivity);
                    // The callback moves nothing itself. It only records the pair and activity and
                    // returns a begun execution; the real moves happen in the single moveAlbum
                    // call below.
                    return MutableResponseExecution.begin();
                }
            }, movementTuples);
        }

        try
        {
            // moveAlbum returns the album update in a and one execution per movement in b.
            final Tuple<AlbumMapper.AlbumUpdate, List<Tuple<StorageNodeMovement, Execution>>> updateAndMovements = platform
                    .getAlbumMapper().moveAlbum(album, CommonFileSystemAccess.SINGLE_THREADED_THROTTLED,
                            movementTuples);

            int counter = 0;

            Collection<Execution> failures = Lists.newArrayList();

            for (final Tuple<StorageNodeMovement, Execution> movementExec : updateAndMovements.b)
            {
                // The counter matches the i-th movement result with the i-th recorded activity.
                // This assumes results come back in the order the pairs were passed in.
                Activity fileMoveActivity = fileMoveActivities.get(counter);
                switch (movementExec.b.getState())
                {
                case SUCCESS:
                    Activities.completed(fileMoveActivity, movementExec.b.getMessage(), ComplianceState.COMPLIANT);
                    break;
                case FAILURE:
                    Activities.completed(fileMoveActivity, movementExec.b.getMessage(), ComplianceState.NONCOMPLIANT);
                    failures.add(movementExec.b);
                    break;
                // States other than SUCCESS and FAILURE leave the activity open and count as
                // neither success nor failure.
                default:
                    break;
                }

                counter++;
            }

            if (!failures.isEmpty())
            {
                // One failed movement makes the whole execution failed. The album update is still
                // attached, so any moves that did happen are recorded.
                return FailedResponseExecution.of(failures).update(updateAndMovements.a);
            }
            else
            {
                // Groups the pairs by the parent directory of the source node. Cleanup then runs
                // once per directory using the first pair in each group. For example, three tracks
                // moved out of A/B and one out of A/C give two keys and two cleanup calls.
                final ImmutableListMultimap<StorageNode, Tuple<StorageNode, StorageNode>> snParentsToChildren = Multimaps
                        .index(movementTuples, new Function<Tuple<StorageNode, StorageNode>, StorageNode>()
                        {
                            @Override
                            public StorageNode apply(final Tuple<StorageNode, StorageNode> input)
                            {
                                return StorageNodeFunctions.GET_PARENT.apply(input.a);
                            }
                        });

                for (StorageNode parent : snParentsToChildren.keySet())
                {
                    Tuple<StorageNode, StorageNode> next = snParentsToChildren.get(parent).iterator().next();
                    ChangeFilePathResponse.clearNonMusicFilesAndDeleteBranchIfPossible(next.a, next.b);
                }

                // Success costs 1 however many files were moved, and its message names the album
                // and artist.
                return SuccessfulResponseExecution.costing(1)
                        .message(new StringBuilder("Moved ").append(ModelUtils.getAlbumByArtistString(album)).toString())
                        .update(updateAndMovements.a);
            }
        }
        catch (StorageNodeStoreException e)
        {
            // Both exception types produce the same message with the full stack trace. The code
            // then falls through to the failed result below.
            failureMsgs
                    .add(new StringBuilder("Failed to move tracks: ").append(ExceptionUtils.getFullStackTrace(e))
                            .toString());
        }
        catch (IOException e)
        {
            failureMsgs
                    .add(new StringBuilder("Failed to move tracks: ").append(ExceptionUtils.getFullStackTrace(e))
                            .toString());
        }

        // Reached only after one of the catches, since the try block returns on every path. The
        // messages are joined with commas and nulls are skipped.
        return FailedResponseExecution.message(Joiner.on(",").skipNulls().join(failureMsgs));
    }

    @Override
    public String getDescriptor()
    {
        // The descriptor is just the simple class name.
        return this.getClass().getSimpleName();
    }
}
