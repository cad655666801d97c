/*
 * Runs one policy command against an album and keeps the writeable music model and an activity
 * record in step with the outcome. The constructor keeps the result of LazyLoadAlbum.clone of the
 * album. execute first marks the album as unknown and pending, then titles and commits the
 * activity and runs the command. It then records the resulting compliance against the newest album
 * and registers a listener that follows later compliance changes. On any throwable it records an
 * unknown compliance, closes the activity and its open children as unknown, and rethrows; the
 * activity is created once by getActivity and reused for the rest of the object's life.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityPredicates;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AlbumComplianceUpdate
        implements ComplianceUpdate<Album>
{
    private static final Logger LOG = Logger.getLogger(AlbumComplianceUpdate.class);

    /**
     * Holds the result of LazyLoadAlbum.clone rather than the album passed in; execute, toString,
     * getElement and getEnforceable all work from this value.
     */
    public final Album originalAlbum;
    /**
     * Stays null until the first getActivity call creates it; code inside this class reaches it
     * through getActivity.
     */
    private Activity activity;
    private final WriteableMusicModel mm;
    private ActivityStream activityStream;

    public AlbumComplianceUpdate(final WriteableMusicModel mm,
            final ActivityStream activityStream,
            final Album album)
    {
        this.mm = mm;
        this.originalAlbum = LazyLoadAlbum.clone(album);
        this.activityStream = activityStream;
    }

    @Override
    public ComplianceExecution execute(PolicyCommand cmd)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(new StringBuilder("Executing ")
                    .append(cmd)
                    .append(" for ")
                    .append(ModelUtils.getAlbumByArtistString(this.originalAlbum))
                    .toString());
        }

        // Starts empty so that the finally block does nothing when the command fails before any
        // updated album has been read.
        Option<Album> albumUpdate = Option.none();

        try
        {
            // Marks the album unknown with pending progress before the command runs, using the
            // same compliance that initialCompliance gives other callers.
            this.mm.updateCompliancy(this.originalAlbum, AlbumComplianceUpdate.initialCompliance(this.originalAlbum));

            Activity activity = getActivity();
            activity.setTitle(new StringBuilder("Assessing ").append(ModelUtils.getAlbumByArtistString(this.originalAlbum)).toString());
            activity.setProgress(ComplianceProgress.PENDING);
            // Committed before cmd.execute so the pending state is recorded before the command
            // runs; the command then receives this same activity.
            activity.commit();

            ComplianceExecution executionRecord = cmd.execute(this.originalAlbum, activity);

            albumUpdate = executionRecord.anyUpdate().getLatestAlbum();

            // When the command produced no newer album, the original stands in both for the
            // listener and for the model update.
            Album newAlbum = albumUpdate.getOrElse(this.originalAlbum);
            // The listener re-finds the album by artist and album name on each callback, so it can
            // follow the album after it is replaced.
            executionRecord.getCompliance().addListener(new AlbumComplianceUpdateListenerImpl(this.mm, newAlbum));

            this.mm.updateAlbumCompliancyIfItStillExists(newAlbum, executionRecord);

            updateActivity(activity, executionRecord);

            return executionRecord;
        }
        catch (final Throwable t)
        {
            LOG.error(new StringBuilder("Caught an exception while executing ")
                    .append(cmd)
                    .append(". Will set compliance of ")
                    .append(originalAlbum)
                    .append(" to unknown")
                    .toString(), t);

            // The error compliance is named with the album name alone, while initialCompliance
            // uses the album-by-artist string; the reason text includes the throwable's message.
            Compliance errorCompliance = ComplianceFactory.unknown(this.originalAlbum.getName(),
                    ImmutableComplianceError.valueOf(new StringBuilder("Failed to assess because ").append(t.getMessage())
                            .toString(), t));
            this.mm.updateCompliancy(this.originalAlbum, errorCompliance);

            Activities.completed(getActivity(),
                    new StringBuilder("Error assessing ").append(ModelUtils.getAlbumByArtistString(this.originalAlbum))
                            .toString(), ComplianceState.UNKNOWN);

            // The full stack trace goes in as the title of a separate child activity, which is
            // also completed as unknown.
            Activity newChildActivity = getActivity().newChildActivity();
            Activities.completed(newChildActivity, ExceptionUtils.getFullStackTrace(t), ComplianceState.UNKNOWN);

            // Children the command left in progress would otherwise stay open under a completed
            // parent, so they are closed before the final commit.
            changeAnyInProgressChildrenToUnknown(getActivity());
            getActivity().commit();

            // The failure is rethrown, wrapped, only after the model and activity have been
            // updated, so callers still see it.
            throw new RuntimeException(
                    new StringBuilder("Exception while executing ").append(cmd).toString(), t);
        }
        finally
        {
            // Runs on success and failure alike; when the command returned an album that is not
            // equal to the original, the original is reported deleted from the model because the
            // new album takes its place.
            if (albumUpdate.populated() && !albumUpdate.get().equals(this.originalAlbum))
            {
                mm.albumDeleted(ImmutableList.of(this.originalAlbum));
            }
        }
    }

    /**
     * Looks only at direct children that match IN_PROGRESS; each one gets end state unknown and
     * progress completed, and is committed on its own.
     */
    private static void changeAnyInProgressChildrenToUnknown(Activity activity)
    {
        for (Activity inProgress : Iterables.filter(activity.getChildren(),
                ActivityPredicates.IN_PROGRESS))
        {
            inProgress.setEndState(ComplianceState.UNKNOWN);
            inProgress.setProgress(ComplianceProgress.COMPLETED);
            inProgress.commit();
        }
    }

    /**
     * Builds the completed title from the execution. For example, with a state whose toString is
     * "COMPLIANT" and cost 0 the title ends "is compliant". Cost 1 gives "was fixed at the cost of
     * 1 fix", and cost 3 gives "3 fixes".
     */
    private void updateActivity(Activity targetActivity, ComplianceExecution executionRecord)
    {
        String title = new StringBuilder(String.valueOf(ModelUtils.getAlbumByArtistString(this.originalAlbum)))
                .append(" is ")
                .append(StringUtils.lowerCase(executionRecord.getCompliance().getState().toString()))
                .toString();
        // A positive cost replaces the state wording in the title, but the end state passed to
        // Activities.completed is still the compliance state.
        int cost = executionRecord.getCost();
        if (cost > 0)
        {
            title = new StringBuilder(String.valueOf(ModelUtils.getAlbumByArtistString(this.originalAlbum)))
                    .append(" was fixed at the cost of ")
                    .append(cost)
                    .append(" ")
                    .append(cost == 1 ? "fix" : "fixes")
                    .toString();
        }

        Activities.completed(targetActivity, title, executionRecord.getCompliance().getState());
        targetActivity.commit();
    }

    @Override
    public Album getElement()
    {
        return this.originalAlbum;
    }
    
    /**
     * Albums that are UnenforceableAlbum, such as the tag-store facade, are turned into an
     * enforceable album by makeEnforceable on every call; any other album is returned as it is.
     */
    @Override
    public Album getEnforceable()
    {
        return this.originalAlbum instanceof UnenforceableAlbum ? ((UnenforceableAlbum)this.originalAlbum).makeEnforceable() : this.originalAlbum;
    }

    @Override
    public String toString()
    {
        // Falls back to CommonArtists.UNKNOWN_ARTIST when the album has no artists, so the string
        // always has a "by" part.
        return new StringBuilder(String.valueOf(this.originalAlbum.getName())).append(" by ")
                .append(!Iterables.isEmpty(originalAlbum.getArtists()) ? Artists.artistIterableName(originalAlbum.getArtists())
                        : CommonArtists.UNKNOWN_ARTIST).toString();
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each create and keep
     * a different activity.
     */
    @Override
    public synchronized Activity getActivity()
    {
        if (this.activity == null)
        {
            this.activity = this.activityStream.newActivity(ActivityBuilders
                    .newAlbumAssessment(this.originalAlbum));
        }

        return this.activity;
    }

    /**
     * Gives an unknown compliance with pending progress, named by the album-by-artist string;
     * execute applies it before running the command.
     */
    public static Compliance initialCompliance(Album album)
    {
        return ComplianceFactory.unknown(ModelUtils.getAlbumByArtistString(album), ComplianceProgress.PENDING);
    }
}
