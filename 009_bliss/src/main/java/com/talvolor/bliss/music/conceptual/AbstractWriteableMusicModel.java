/*
 * Keeps a set of MusicModelListener callbacks and forwards album changes to them as compliance
 * updates. Storage of albums and their compliance is left to methods it calls on itself, such as
 * getCompliancy, updateCompliancy and getIdForArtistAlbum. albumUpdated is the main entry: it
 * settles storage nodes already held by another album, marks each affected album pending, then
 * passes each one to submitToListeners. That method is gated by the time bound set through
 * dontAssessFor, and after dispatch it locks notifications for any album whose stored compliance
 * is still pending. Re-evaluation, cancellation and locking all use one broadcast helper.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.model.TrackPredicates;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdateListenerImpl;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.MusicModelException;
import com.talvolor.bliss.music.conceptual.model.MusicModelListener;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public abstract class AbstractWriteableMusicModel implements WriteableMusicModel {

  final static Logger LOG = Logger.getLogger(AbstractWriteableMusicModel.class);
  final private Set<MusicModelListener> musicModelListeners = Sets.newHashSet();
  private final ActivityStream activityStream;

	public AbstractWriteableMusicModel(ActivityStream activityStream) {
		super();
		this.activityStream = activityStream;
	}

  /**
   * Millisecond wall-clock bound before which submitToListeners sends nothing. The initial 0 lies
   * in the past, so assessment is allowed until dontAssessFor is called.
   */
  private long allowedToAssessFrom = 0;

  public void submitToListeners(final Album album)
      throws MusicModelException {
    long currentTime = System.currentTimeMillis();
    // Example: dontAssessFor(5000) called at time 1000 sets the bound to 6000. An album submitted
    // at 3000 is then held back, while one submitted at 6000 is sent.
    if (currentTime < allowedToAssessFrom) {
      LOG.info(currentTime + " is earlier than " + allowedToAssessFrom + " so not sending " + ModelUtils.getAlbumByArtistString(album) + " to listeners. Marking as unknown, uncompliant");
      com.talvolor.bliss.music.conceptual.model.Compliancy<Album> maybeExistingCompliance =
          getCompliancy(getIdForAlbum(album));
      if (maybeExistingCompliance != null) {
        // we will be NOT submitting this to listeners since automatic rule execution is paused, so mark the old compliance as not assessed
        updateCompliancy((Album) maybeExistingCompliance.getElement(), ComplianceFactory.unknown("Not assessed", "Not assessed because automatic rule execution has been paused.", ComplianceProgress.COMPLETED));
      }
      return;
    }
    forEachListener(new AlbumUpdated(new AlbumComplianceUpdate(this, activityStream, album)));
    // Read again after dispatch: if the stored compliance is still PENDING once listeners have
    // been told, notifications for the album are locked.
    com.talvolor.bliss.music.conceptual.model.Compliancy<Album> maybeExistingCompliance =
        getCompliancy(getIdForAlbum(album));
    if (maybeExistingCompliance != null) {
      ComplianceProgress progress = maybeExistingCompliance.getCompliance().getProgress();
      if (progress.equals(ComplianceProgress.PENDING)) {
        lockNotifications(album);
      }
    }
  }

	/**
	 * The id is looked up from the name built by Artists.artistIterableName and the album name,
	 * not from the album object itself.
	 */
	protected long getIdForAlbum(Album album) {
		return getIdForArtistAlbum(Artists.artistIterableName(album.getArtists()),
				album.getName());
	}

  /**
   * Its toString, which lists the album and its tracks, is the text shown in the info and debug
   * log lines for this broadcast.
   */
  static class AlbumUpdated implements ParameterisedRunnable<MusicModelListener> {
    private final AlbumComplianceUpdate update;
    public AlbumUpdated(AlbumComplianceUpdate album) {
      update = album;
    }
    @Override
    public void run(MusicModelListener listener) {
      if (LOG.isInfoEnabled()) LOG.info("Sending: " + toString());
      listener.albumUpdated(update);
    }

    public String toString() {
      return "albumUpdated:" + ModelUtils.getAlbumByArtistString(update.originalAlbum) + " with tracks: {" + Joiner.on(",").join(update.originalAlbum.getTracks()) + "}";
    }
  }

  private void forEachListener(ParameterisedRunnable<MusicModelListener> toDo) {
    if (LOG.isDebugEnabled()) LOG.debug("Sending: " + toDo);
    // Iterates over a copy, so a listener added during dispatch does not make the HashSet iterator
    // throw ConcurrentModificationException; it is first called on the next broadcast.
    for (MusicModelListener musicModelListener : Lists.newArrayList(musicModelListeners)) {
      toDo.run(musicModelListener);
    }
  }

  @Override
  public void addMusicModelListener(MusicModelListener listener) {
    musicModelListeners.add(listener);
  }

  public void albumUpdated(Album album) throws MusicModelException {
    if (LOG.isDebugEnabled()) LOG.debug("albumUpdated " + album);
    Set<Album> toSubmit = Sets.newHashSet();
    // An album with no artists or no tracks skips the duplicate check and is only marked pending
    // and submitted.
    if (albumIsSaveable(album)) {
      Collection<? extends StorageNode> storageNodes = album.getStorageNodes();
      ArrayListMultimap<Compliancy<Album>, StorageNode> dupeAlbums = ArrayListMultimap.create();
      for (StorageNode storageNode : storageNodes) {
        // The body ends in break, so the loop acts as a check. When a node already belongs to a
        // stored album, the node is filed under that album's compliancy, grouping shared nodes by
        // their holder.
        for (Option<Compliancy<Album>> albumForStorageNode = getAlbumForStorageNode(storageNode);
             albumForStorageNode.populated();
             ) {
          Compliancy<Album> compliancy = albumForStorageNode.get();
          dupeAlbums.put(compliancy, storageNode);
          break;
        }
      }
      Compliancy<Album> existingComp = lookupCompliancy(album);
      for (Map.Entry<Compliancy<Album>, Collection<StorageNode>> dupeAlbumComp : dupeAlbums.asMap().entrySet()) {
        Album albumWithDupeNodes = dupeAlbumComp.getKey().getElement();
        Iterable<Track> nonDupeTracks = Iterables.filter(albumWithDupeNodes.getTracks(), TrackPredicates.storageNodeIsntAny(dupeAlbumComp.getValue()));
        // Example: the incoming album uses nodes n1 and n2, and stored album B has tracks on n1
        // and n3. B keeps its n3 track, so B is not deleted. If the incoming album has no
        // compliancy yet, an album with B's name, artists and n3 track is built, marked pending
        // and submitted. Had B held only n1, it would be deleted unless it is the incoming album's
        // own stored entry.
        if (existingComp != null && existingComp.getId() != dupeAlbumComp.getKey().getId() && Iterables.isEmpty(nonDupeTracks)) {
          // existing album will get saved, so we can safely delete the first found
          albumDeleted(com.google.common.collect.ImmutableList.of(albumWithDupeNodes));
        } else if (existingComp == null && Iterables.isEmpty(nonDupeTracks)) {
          // existing album will get saved, so we can safely delete the first found
          albumDeleted(com.google.common.collect.ImmutableList.of(albumWithDupeNodes));
        } else {
          // keep the remaining tracks of the other album as an album of their own
          if (existingComp == null) {
            Album newAlbum = new AlbumBuilder().
                name(albumWithDupeNodes.getName()).
                artist(Artists.artistIterableName(albumWithDupeNodes.getArtists())).
                tracks(nonDupeTracks).
                buildEager();
            updateCompliancyToPending(newAlbum);
            toSubmit.add(newAlbum);
          }
        }
      }
      // Marked pending only after the duplicates are settled. toSubmit is a set, so an album equal
      // to one already queued is submitted once.
      updateCompliancyToPending(album);
      toSubmit.add(album);
    } else {
      updateCompliancyToPending(album);
      toSubmit.add(album);
    }
    for (Album albumToSubmit : toSubmit) {
      submitToListeners(albumToSubmit);
    }
  }

  private void updateCompliancyToPending(Album album) throws MusicModelException {
    updateCompliancy(album,
      AlbumComplianceUpdate.initialCompliance(album));
  }

  private boolean albumIsSaveable(Album album) {
    if (Iterables.isEmpty(album.getArtists())) {
      return false;
    }
    if (album.getTracks().isEmpty()) {
      return false;
    }
    return true;
  }

  @Override
  public void reevaluateCompliancy(long id) {
    reevaluateCompliancy(id, true);
  }

  /**
   * getCompliancy must return an entry for the id, or reading its element throws
   * NullPointerException.
   */
  private void reevaluateCompliancy(long id, boolean setPending) {
    Compliancy<Album> comp = getCompliancy(id);
    Album album = comp.getElement();

    reevaluateCompliancy(setPending, album);
  }

  @Override
  public void reevaluateCompliancy(Album album) {
    reevaluateCompliancy(true, album);
  }

  /**
   * With setPending, the album is first reset to its initial compliance; otherwise the stored
   * compliance stays until listeners replace it. MusicModelException is rethrown unchecked because
   * the public overloads declare no checked exceptions.
   */
  private void reevaluateCompliancy(boolean setPending, Album album) {
    LOG.info("Re-evaluating " + album + " will set pending to " + setPending);
    Compliance compliancy = AlbumComplianceUpdate.initialCompliance(album);
    try {
      if (setPending) {
        updateCompliancy(album, compliancy);
      }
      submitToListeners(album);
    } catch (MusicModelException e) {
      throw new RuntimeException("Failed to reevaluate compliancy for " + ModelUtils.getAlbumByArtistString(album), e);
    }
  }

  @Override
  public void reevaluateAllCompliancy() {
    // Listeners are unlocked first so events deferred by earlier locks are not held while every
    // album is resubmitted without a pending reset.
    clearDeferredEvents();
    Set<Long> allAlbumIds = allAlbumIds();
    for (Iterator<Long> iterator = allAlbumIds.iterator(); iterator.hasNext(); ) {
      Long next = iterator.next();
      reevaluateCompliancy(next, false);
      iterator.remove();
    }
  }

  protected void clearDeferredEvents() {
    forEachListener(new ParameterisedRunnable<MusicModelListener>() {
      @Override
      public void run(MusicModelListener listener) {
        listener.unlockAll();
      }

      @Override
      public String toString() {
        return "clearing deferred events by unlocking";
      }
    });
  }

  @Override
  public void dump(final Writer writer) {
    try {
      writer.write(getClass().getName() + " @ " +
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "\n");
      dumpTextMetadata(writer);
    } catch (IOException e) {
      LOG.warn("Failed to write music model metadata", e);
    }
    try {
      forAlbumsCompliancy(new ParameterisedRunnable<Compliancy<Album>>() {
        @Override
        public void run(Compliancy<Album> compliancy) {
          try {
            writer.append(compliancy.toString() + "\n");
          } catch (IOException e) {
            LOG.warn("Failed to write information for " + compliancy.toString(), e);
          }
        }

        @Override
        public String toString() {
          return "text dump";
        }
      });
    } catch (Throwable t) {
      String error = "Caught an exception while dumping music model: " + t.getMessage();
      try {
        writer.write(error + "\n" +
            ExceptionUtils.getFullStackTrace(t) + "\n");
      } catch (IOException e) {
        LOG.error("Failed to write error to Writer. Will continue", e);
      }
      LOG.error(error, t);
    }

  }

  protected void dumpTextMetadata(Writer writer) throws IOException {
    // not implemented by default
  }

  @Override
  public void shutdown() {
    // Iterates the live set rather than a copy, so a listener must not register another listener
    // from inside musicModelCleared.
    for (MusicModelListener musicModelListener : musicModelListeners) {
      musicModelListener.musicModelCleared();
    }
    musicModelListeners.clear();
    clearDeferredEvents();
  }

  public void lockNotifications(final Album lockedAlbum) {
    forEachListener(new ParameterisedRunnable<MusicModelListener>() {
      @Override
      public void run(MusicModelListener listener) {
        listener.lockNotifications(lockedAlbum);
      }

      @Override
      public String toString() {
        return "lock notifications";
      }
    });
  }

  public void unlockNotifications(final Album unlockedAlbum) {
    forEachListener(new ParameterisedRunnable<MusicModelListener>() {
      @Override
      public void run(MusicModelListener listener) {
        listener.unlockNotifications(unlockedAlbum);
      }

      @Override
      public String toString() {
        return "unlock notifications";
      }
    });
  }

  /**
   * Expects an album the model knows. For an unknown one, lookupCompliancy returns null and
   * reading its element throws NullPointerException.
   */
  public Album lookupAlbum(Album potentiallyOutOfDateAlbum) {
    return lookupCompliancy(potentiallyOutOfDateAlbum).getElement();
  }

  private Compliancy<Album> lookupCompliancy(Album potentiallyOutOfDateAlbum) {
    long idForArtistAlbum = getIdForArtistAlbum(Artists.artistIterableName(potentiallyOutOfDateAlbum.getArtists()), potentiallyOutOfDateAlbum.getName());
    // Any id below 0 from getIdForArtistAlbum is reported as no compliancy.
    return idForArtistAlbum > -1 ? getCompliancy(idForArtistAlbum) : null;
  }

  protected void hookListener(com.talvolor.bliss.music.conceptual.model.Compliancy<Album> compliancy) {
    com.talvolor.bliss.music.conceptual.model.Compliance compliance = compliancy.getCompliance();
    compliance.addListener(new AlbumComplianceUpdateListenerImpl(this, compliancy.getElement()));
  }

  /**
   * An album removed while its assessment ran no longer has a compliancy, so its finished result
   * is not written.
   */
  public void updateAlbumCompliancyIfItStillExists(Album album, ComplianceExecution executionRecord) {
    if (lookupCompliancy(album) != null) {
      updateCompliancy(album, executionRecord.getCompliance());
    }
  }

  @Override
  public void cancelAssessments() {
    forEachListener(new ParameterisedRunnable<MusicModelListener>() {
      @Override
      public void run(MusicModelListener listener) {
        listener.cancelAssessments();
      }

      @Override
      public String toString() {
        return "cancel assessments";
      }
    });
    // After listeners cancel their work, every album still PENDING becomes an unknown result
    // carrying this message.
    resetPendingToUnknownCompleted("Didn't complete assessment before bliss was paused. Press rescan to re-assess.");
  }

  /**
   * Each change goes through updateCompliancyBare, and commit is called once at the end, so a
   * subclass can batch the writes.
   */
  protected void resetPendingToUnknownCompleted(String detail) {
    List<Compliancy<Album>> albumsCompliancy = getAlbumsCompliancy(ComplianceProgress.PENDING);
    for (Compliancy<Album> compliancy : albumsCompliancy) {
      updateCompliancyBare(compliancy.getElement(), ComplianceFactory.unknown("Didn't complete assessment", detail));
    }
    commit();
  }

  // override when you need to commit after bulk operations done through updateCompliancyBare
  protected void commit() {

  }

  // override when you need your own logic for updating compliancy. see need for above!
  protected Compliancy<Album> updateCompliancyBare(Album album, Compliance compliance) {
    return updateCompliancy(album, compliance);
  }

  // don't assess albums submitted within the next n ms
  @Override
  public void dontAssessFor(long timePeriodMillis) {
    // Example: called with 60000 at time 1000, the bound becomes 61000. A zero or negative period
    // puts the bound at or before now, so submission proceeds at once. A later call replaces the
    // bound rather than extending it.
    allowedToAssessFrom = System.currentTimeMillis() + timePeriodMillis;
  }
}
