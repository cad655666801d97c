/*
 * Runs one policy command against an album and records the outcome in the writable music model and
 * in an activity stream. execute first marks the album unknown and pending and commits a pending
 * root activity. It then runs the command with a log bound to that activity, stores the resulting
 * compliance on the latest album version, and completes the activity with a title giving the state
 * or the fix cost. On any throwable it records unknown compliance, completes the root activity and
 * an error child, closes open children, and rethrows. The root activity DAO is created lazily and
 * replaced whenever the activity is completed.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityDao;
import com.talvolor.bliss.platform.activity.model.ActivityDaos;
import com.talvolor.bliss.platform.activity.model.ActivityLogs;
import com.talvolor.bliss.platform.activity.model.ActivityPredicates;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDaoParentAndChild;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AlbumComplianceUpdate implements ComplianceUpdate<Album> {
  private static final Logger LOG = Logger.getLogger(AlbumComplianceUpdate.class);
  /**
   * Holds the result of LazyLoadAlbum.clone taken at construction. All titles, the element and the
   * deletion check in execute use it.
   */
  public final Album originalAlbum;

  /**
   * Created on first use by getActivityDao and reassigned when updateActivity or the error path
   * completes the activity.
   */
  private ComplianceActivityDao<? extends ComplianceActivity> activityDao;
  private final WriteableMusicModel mm;
  private ActivityStream activityStream;


  public AlbumComplianceUpdate(WriteableMusicModel mm, ActivityStream activityStream, Album album) {
    this.mm = mm;
    originalAlbum = LazyLoadAlbum.clone(album);
    this.activityStream = activityStream;
  }

  @Override
  public ComplianceExecution execute(final PolicyCommand cmd, final Platform platform) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing " + cmd + " for " + ModelUtils.getAlbumByArtistString(originalAlbum));
    }
    // Declared outside the try so the finally block can read it. It stays empty if the command
    // throws before the update is read, and in that case nothing is deleted.
    Option<Album> albumUpdate = Option.none();
    try {
      // The album is marked unknown and pending before any activity exists, so it shows that state
      // while the command runs.
      mm.updateCompliancy(originalAlbum, initialCompliance(originalAlbum));
      // This local shadows the field. The title and progress are set on the DAO returned here and
      // committed, and the log below is opened from it.
      ComplianceActivityDao<? extends ComplianceActivity> activityDao = getActivityDao();
      activityDao = activityDao.setTitle("Assessing " + ModelUtils.getAlbumByArtistString(originalAlbum))
                               .setProgress(ComplianceProgress.PENDING);
      Activities.commitQuietly(activityDao);
      // Wrapping the log makes the command's messages go to log4j under the command's class as
      // well. The flush after execute pushes them out before the activity is re-read.
      final ActivityLog activityLog = ActivityLogs.wrapWithLog4jLog(cmd.getClass(), activityDao.newActivityLog());
      final ComplianceExecution executionRecord = cmd.execute(originalAlbum, platform, activityLog);
      activityLog.flush();
      // Builds a fresh DAO around the activity currently stored in the stream under the same id,
      // read after the command and its log flush have finished.
      ActivityDao<? extends ComplianceActivity> updatedActivityDao = ActivityDaos.newComplianceActivityDao(activityStream,
                                                                                                           (ComplianceActivity) activityStream.getActivityForId(activityDao.getActivity().getId()));


      // When the command reports no updated album, the compliance is stored against the original
      // album instead.
      albumUpdate = executionRecord.anyUpdate().getLatestAlbum();
      final Album newAlbum = albumUpdate.getOrElse(originalAlbum);
      mm.updateAlbumCompliancyIfItStillExists(newAlbum, executionRecord);


      updateActivity(executionRecord, updatedActivityDao);
      return executionRecord;
    } catch (Throwable t) {
      LOG.error("Caught an exception while executing " + cmd + ". Will set compliance of " + originalAlbum + " to unknown", t);
      Compliance errorCompliance = ComplianceFactory.unknown(originalAlbum.getName(),
          ImmutableComplianceError.valueOf("Failed to assess because " + t.getMessage(), t));
      // If saving the error compliance with the original album fails, a skeleton album with only
      // the name and artists is saved with a message-only error. A failure in that second save
      // escapes this catch block and skips the activity updates below.
      try {
        mm.updateCompliancy(originalAlbum, errorCompliance);

      } catch (Throwable t2) {
        String msg = "Caught an exception while re-saving original album. Will save with a skeleton album";
        LOG.error(msg, t2);
        errorCompliance = ComplianceFactory.unknown(originalAlbum.getName(),
            ImmutableComplianceError.valueOf(msg));
        mm.updateCompliancy(new AlbumBuilder().name(originalAlbum.getName())
            .artists(originalAlbum.getArtists())
            .buildEager(), errorCompliance);
      }
      ComplianceActivityDao dao = getActivityDao();
      // The root activity is completed as UNKNOWN. A child album-assessment activity is then added
      // whose completion text is the full stack trace of the failure.
      this.activityDao = Activities.completed(dao, "Error assessing " + ModelUtils.getAlbumByArtistString(originalAlbum), ComplianceState.UNKNOWN);
      ComplianceActivityDaoParentAndChild<?, ? extends ComplianceActivityDao<?>> parentAndChild = getActivityDao().newComplianceChildActivity(
          ActivityBuilders.newAlbumAssessment(originalAlbum));
      ComplianceActivityDao<?> newChildActivity = parentAndChild.child();
      newChildActivity = Activities.completed(newChildActivity, ExceptionUtils.getStackTrace(t), ComplianceState.UNKNOWN);


      // Children the failed command left in progress are closed as UNKNOWN before the root is
      // committed, so no child remains open.
      changeAnyInProgressChildrenToUnknown(getActivityDao(), activityStream);
      Activities.commitQuietly(getActivityDao());

      throw new RuntimeException("Exception while executing " + cmd, t);
    } finally {
      // a changed album replaces the original one in the model
      if (albumUpdate.populated() &&
          !albumUpdate.get().equals(originalAlbum)) {
        // Runs after both a normal return and a rethrow. Album.equals decides whether the command
        // produced a different album; if it did, the original is removed.
        mm.albumDeleted(ImmutableList.of(originalAlbum));
      }
    }
  }

  /**
   * Each compliance child matching IN_PROGRESS gets its own child DAO with end state UNKNOWN and
   * progress COMPLETED. A single commit on the parent follows the loop.
   */
  private static void changeAnyInProgressChildrenToUnknown(ComplianceActivityDao<? extends ComplianceActivity> activityDao,
      ActivityStream activityStream) {
    for (ComplianceActivity inProgress : Iterables.filter(activityDao.getActivity().getComplianceChildren(),
                                                          ActivityPredicates.IN_PROGRESS)) {
      ActivityDaos.newChildComplianceActivityDao(inProgress, activityDao).setEndState(ComplianceState.UNKNOWN).setProgress(
          ComplianceProgress.COMPLETED);
    }
    Activities.commitQuietly(activityDao);
  }

  /**
   * The title normally ends with the lowercased compliance state. A positive cost replaces it:
   * cost 1 gives "was fixed at the cost of 1 fix" and cost 3 gives "3 fixes". The completed DAO
   * becomes the field and is committed.
   */
  private void updateActivity(final ComplianceExecution executionRecord, final ActivityDao<? extends ComplianceActivity> activityDao) {
    String title = ModelUtils.getAlbumByArtistString(originalAlbum) + " is " + StringUtils.lowerCase(executionRecord.getCompliance().getState().toString());
    int cost = executionRecord.getCost();
    if (cost > 0) {
      title = ModelUtils.getAlbumByArtistString(originalAlbum) + " was fixed at the cost of " + cost + " " + (cost == 1 ? "fix" : "fixes");
    }
    ComplianceActivityDao<? extends ComplianceActivity> cadao = Activities.completed(ActivityDaos.newComplianceActivityDao(activityStream, ActivityBuilders.ofInstanceCompliance(activityDao.getActivity())), title, executionRecord);
    this.activityDao = cadao;
    Activities.commitQuietly(this.activityDao);

  }

  @Override
  public Album getElement() {
    return originalAlbum;
  }

  @Override
  public Album getEnforceable() {
    // An UnenforceableAlbum is converted through makeEnforceable; any other album is returned
    // unchanged.
    return originalAlbum instanceof UnenforceableAlbum ? ((UnenforceableAlbum) originalAlbum).makeEnforceable() : originalAlbum;
  }

  @Override
  public String toString() {
    // Uses CommonArtists.UNKNOWN_ARTIST when the album has no artists.
    return originalAlbum.getName() + " by " + (Iterables.isEmpty(originalAlbum.getArtists()) ? CommonArtists.UNKNOWN_ARTIST : Artists.artistIterableName(
        originalAlbum.getArtists()));
  }

  /**
   * Synchronized so that concurrent first calls create only one root activity in the stream.
   */
  @Override
  public synchronized ComplianceActivityDao<? extends ComplianceActivity> getActivityDao() {
    if (activityDao == null) {
      createDao();
    }
    return activityDao;
  }

  /**
   * Creates a root compliance activity for an album assessment in the stream. It is called only
   * from getActivityDao, under its lock.
   */
  private void createDao() {
    ComplianceActivityBuilder<ComplianceActivity> builder = ActivityBuilders.newAlbumAssessment(originalAlbum);
    activityDao = ActivityDaos.createRootComplianceActivity(activityStream, builder);
  }

  /**
   * Compliance is unknown with PENDING progress and is labelled with the album-by-artist string.
   * execute stores it before running the command.
   */
  public static Compliance initialCompliance(Album album) {
    return ComplianceFactory.unknown(ModelUtils.getAlbumByArtistString(album), ComplianceProgress.PENDING);
  }

}
