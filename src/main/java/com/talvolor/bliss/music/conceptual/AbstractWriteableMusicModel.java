/*
 * Keeps a music model's album compliance records and tells registered listeners about them. An
 * updated album is first checked against the albums already stored on the same storage nodes, so
 * overlapping albums can be deleted or split. Each album left is then reset to pending compliance
 * and passed to every listener. While an album's compliance is still pending, listener
 * notifications for it stay locked. Subclasses supply storage, id lookup and compliancy
 * persistence, and can hook metadata dumping and committing.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.model.TrackPredicates;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public abstract class AbstractWriteableMusicModel implements WriteableMusicModel {

    static final Logger LOG = Logger.getLogger(AbstractWriteableMusicModel.class);

    /**
     * A hash set, so a listener added twice is held once.
     */
    private final Set<MusicModelListener> musicModelListeners = Sets.newHashSet();
    private final ActivityStream activityStream;

    public AbstractWriteableMusicModel(ActivityStream activityStream) {
        this.activityStream = activityStream;
    }

    /**
     * Listener task that passes one album's compliance update to a single listener; the same
     * instance is run once per listener.
     */
    static class AlbumUpdated implements ParameterisedRunnable<MusicModelListener> {

        private final AlbumComplianceUpdate update;

        public AlbumUpdated(AlbumComplianceUpdate album) {
            update = album;
        }

        public void run(MusicModelListener listener) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Sending: " + this.toString());
            }
            // Hands over the AlbumComplianceUpdate itself, cast to its ComplianceUpdate type.
            listener.albumUpdated((ComplianceUpdate) update);
        };

        public String toString() {
            return "albumUpdated:" + ModelUtils.getAlbumByArtistString(update.originalAlbum) + " with tracks: {" + Joiner.on(",").join(update.originalAlbum.getTracks()) + "}";
        };
    }

    /**
     * Listeners are notified first. Only afterwards, if the album's stored compliancy is still
     * PENDING, are notifications locked for it. An album with no stored compliancy is notified but
     * never locked.
     */
    public void submitToListeners(Album album) throws MusicModelException {

        long start = System.currentTimeMillis();
        forEachListener(new AlbumUpdated(new AlbumComplianceUpdate(this, activityStream, album)));

        
        Compliancy<Album> existingCompliancy = getCompliancy(getIdForAlbum(album));
        if (null != existingCompliancy) {
            ComplianceProgress progress = existingCompliancy.getCompliance().getProgress();
            if (progress.equals(ComplianceProgress.PENDING)) {
                lockNotifications(album);
            }
        }
    }

    protected long getIdForAlbum(Album album) {
        return getIdForArtistAlbum(Artists.artistIterableName(album.getArtists()), album.getName());
    }

    /**
     * Runs the task once per listener. It iterates over a copy of the set, so a listener that adds
     * listeners while it runs does not disturb the loop.
     */
    private void forEachListener(ParameterisedRunnable<MusicModelListener> toDo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending: " + toDo);
        }

        for (MusicModelListener musicModelListener : Lists.newArrayList(musicModelListeners)) {
            toDo.run(musicModelListener);
        }

    }

    @Override
    public void addMusicModelListener(MusicModelListener listener) {
        musicModelListeners.add(listener);
    }

    /**
     * Resolves overlap with albums already stored on the same storage nodes, then sets every
     * affected album to pending and submits it.
     */
    public void albumUpdated(Album album) throws MusicModelException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("albumUpdated " + album);
        }

        Set<Album> toSubmit = Sets.newHashSet();

        // Only an album with at least one artist and at least one track is checked for overlap.
        // Any other album is just set to pending and submitted.
        if (albumIsSaveable(album)) {
            Collection<? extends StorageNode> storageNodes = album.getStorageNodes();

            // Groups this album's storage nodes by the stored compliancy that already claims each
            // one. Nodes claimed by no stored album are ignored.
            ArrayListMultimap<Compliancy<Album>, StorageNode> dupeAlbums = ArrayListMultimap.create();
            for (StorageNode storageNode : storageNodes) {
                Option<Compliancy<Album>> albumForStorageNode = getAlbumForStorageNode(storageNode);
                if (albumForStorageNode.populated()) {
                    Compliancy<Album> compliancy = albumForStorageNode.get();
                    dupeAlbums.put(compliancy, storageNode);
                }
            }

            // Null when the incoming album has no stored compliancy, including when its id is -1
            // or lower.
            Compliancy<Album> existingComp = lookupCompliancy(album);

            for (Map.Entry<Compliancy<Album>, Collection<StorageNode>> dupeAlbumComp : dupeAlbums.asMap().entrySet()) {
                Album albumWithDupeNodes = dupeAlbumComp.getKey().getElement();

                // Tracks of the other stored album that sit on none of the nodes it shares with
                // the incoming album.
                Iterable<Track> nonDupeTracks = Iterables.filter(albumWithDupeNodes.getTracks(), TrackPredicates.storageNodeIsntAny(dupeAlbumComp.getValue()));

                // Deletes the other album when the incoming album is already stored under a
                // different id and all of the other album's tracks are on shared nodes. When the
                // incoming album is stored and some tracks are not shared, nothing is changed.
                if (existingComp != null && existingComp.getId() != dupeAlbumComp.getKey().getId() && Iterables.isEmpty(nonDupeTracks)) {
                    //previous duplicate info for existing album
                    albumDeleted(ImmutableList.of(albumWithDupeNodes));
                } else {

                    // For a new incoming album, an overlapping album whose tracks are all shared
                    // is deleted.
                    if (existingComp == null && Iterables.isEmpty(nonDupeTracks)) {
                        albumDeleted(ImmutableList.of(albumWithDupeNodes));
                    } else {
                        // For a new incoming album, an overlapping album that keeps some unshared
                        // tracks is rebuilt with only those tracks, under its own name and
                        // artists. Example: stored tracks on nodes A, B and C, and an incoming
                        // album on A and B, give a rebuilt album holding only the C track.
                        if (existingComp == null) {
                            Album newAlbum = new AlbumBuilder().name(albumWithDupeNodes.getName())
                                                               .artist(Artists.artistIterableName(albumWithDupeNodes.getArtists()))
                                                               .tracks(nonDupeTracks)
                                                               .buildEager();
                            updateCompliancyToPending(newAlbum);
                            toSubmit.add(newAlbum);
                        }
                    }
                }
            }
            updateCompliancyToPending(album);

            toSubmit.add(album);
        } else {
            updateCompliancyToPending(album);
            toSubmit.add(album);
        }

        // toSubmit is a set, so albums that are equal are submitted only once.
        for (Album albumToSubmit : toSubmit) {
            submitToListeners(albumToSubmit);
        }

    }

    private void updateCompliancyToPending(Album album) throws MusicModelException {
        updateCompliancy(album, AlbumComplianceUpdate.initialCompliance(album));
    }

    /**
     * True only when there is at least one artist and the track list is not empty.
     */
    private boolean albumIsSaveable(Album album) {
        return !Iterables.isEmpty(album.getArtists()) && !album.getTracks().isEmpty();
    }

    @Override
    public void reevaluateCompliancy(long albumId) {
        reevaluateCompliancy(albumId, true);
    }

    /**
     * Looks up the stored album by id, then re-evaluates that stored copy rather than any copy the
     * caller holds.
     */
    private void reevaluateCompliancy(long albumId, boolean setPending) {
        Album album = getCompliancy(albumId).getElement();
        reevaluateCompliancy(setPending, album);

    }

    @Override
    public void reevaluateCompliancy(Album album) {
        reevaluateCompliancy(true, album);
    }

    /**
     * With setPending false the stored compliancy is left as it is and the album is only
     * resubmitted. The public interface methods declare no checked exception, so a
     * MusicModelException is rethrown unchecked.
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

    /**
     * Unlocks every listener before resubmitting, so notifications held back by earlier pending
     * albums do not block the new pass. Albums are resubmitted without being reset to pending.
     */
    @Override
    public void reevaluateAllCompliancy() {
        clearDeferredEvents();

        Set<Long> allAlbumIds = allAlbumIds();

        for (Iterator<Long> iterator = allAlbumIds.iterator(); iterator.hasNext();) {
            Long id = iterator.next();
            reevaluateCompliancy(id, false);
            // Removes each id from the set returned by allAlbumIds once it has been processed.
            iterator.remove();

        }

    }

    /**
     * Asks every listener to unlock all of its locked notifications.
     */
    protected void clearDeferredEvents() {
        forEachListener(new ParameterisedRunnable<MusicModelListener>() {
            @Override
            public void run(MusicModelListener param) {
                ((MusicModelListener) param).unlockAll();
            }

            @Override
            public String toString() {
                return "clearing deferred events by unlocking";
            }
        });

    };

    /**
     * Writes a header with the class name and current time, then subclass metadata, then one line
     * per stored compliancy. IOExceptions are logged. Any Throwable from the iteration is written
     * to the writer with its stack trace and also logged.
     */
    @Override
    public void dump(final Writer writer) {
        try {
            writer.write(this.getClass().getName() + " @ " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "\n");
            dumpTextMetadata(writer);
        } catch (IOException e) {
            LOG.warn("Failed to write music model metadata", e);
        }

        try {
            forAlbumsCompliancy(new ParameterisedRunnable<Compliancy<Album>>() {
                @Override
                public void run(Compliancy<Album> param) {
                    try {
                        writer.append(param.toString() + "\n");
                    } catch (IOException e) {
                        LOG.warn("Failed to write information for " + param.toString(), e);
                    }
                }

                @Override
                public String toString() {
                    return "text dump";
                }
            });
        } catch (Throwable t) {
            String message = "Caught an exception while dumping music model: " + t.getMessage();

            try {
                writer.write(message + "\n" + ExceptionUtils.getStackTrace(t) + "\n");
            } catch (IOException e) {
                LOG.error("Failed to write error to Writer. Will continue", e);
            }

            LOG.error(message, t);
        }
    }

    /**
     * Implementation specific dump metadata
     * 
     * @param writer
     */
    protected void dumpTextMetadata(Writer writer) throws IOException {
    };

    /**
     * Tells each listener the model is cleared, then drops all listeners.
     */
    @Override
    public void shutdown() {
        for (MusicModelListener musicModelListener : musicModelListeners) {
            musicModelListener.musicModelCleared();
        }

        musicModelListeners.clear();

        clearDeferredEvents();
    }

    /**
     * Asks every listener to hold back notifications for this album. submitToListeners calls this
     * for albums whose compliance is pending.
     */
    public void lockNotifications(final Album lockedAlbum) {
        forEachListener(new ParameterisedRunnable<MusicModelListener>() {
            @Override
            public void run(MusicModelListener param) {
                param.lockNotifications(lockedAlbum);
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
            public void run(MusicModelListener param) {
                param.unlockNotifications(unlockedAlbum);
            }

            @Override
            public String toString() {
                return "unlock notifications";
            }

        });
    }

    /**
     * Returns the stored version of the album found by its artists and name.
     */
    public Album lookupAlbum(Album potentiallyOutOfDateAlbum) {
        return lookupCompliancy(potentiallyOutOfDateAlbum).getElement();
    }

    /**
     * Computes the same id as getIdForAlbum, but yields null instead of looking up ids of -1 or
     * lower.
     */
    private Compliancy<Album> lookupCompliancy(Album potentiallyOutOfDateAlbum) {
        long idForArtistAlbum = getIdForArtistAlbum(Artists.artistIterableName(potentiallyOutOfDateAlbum.getArtists()), potentiallyOutOfDateAlbum.getName());
        return idForArtistAlbum > -1 ? getCompliancy(idForArtistAlbum) : null;
    }

    protected void hookListener(Compliancy<Album> compliancy) {

    }

    /**
     * Writes the executed compliance only while the album still resolves to a stored compliancy. A
     * record for an album that no longer resolves is dropped rather than stored again.
     */
    public void updateAlbumCompliancyIfItStillExists(Album album, ComplianceExecution executionRecord) {
        if (lookupCompliancy(album) != null) {
            updateCompliancy(album, executionRecord.getCompliance());
        }
    }

    /**
     * Listeners cancel first. Then every album still PENDING is marked unknown, with the given
     * detail, and the change is committed.
     */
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
        
        resetPendingToUnknownCompleted("Didn't complete assessment before bliss was paused. Press rescan to re-assess.");

}

    /**
     * Marks each PENDING compliancy as unknown through updateCompliancyBare, then calls commit
     * once after all of them.
     */
    protected void resetPendingToUnknownCompleted(String detail) {
        List<Compliancy<Album>> albumsCompliancy = getAlbumsCompliancy(ComplianceProgress.PENDING);

        for (            Compliancy<Album> compliancy : albumsCompliancy) {
            updateCompliancyBare(compliancy.getElement(), ComplianceFactory.unknown("Didn't complete assessment", detail));
        }
        this.commit();
    }

    /**
     * Does nothing here; resetPendingToUnknownCompleted calls it after its batch of updates.
     */
    protected void commit() {
    }

    /**
     * By default only delegates to updateCompliancy; it is the single point that
     * resetPendingToUnknownCompleted writes through.
     */
    protected Compliancy<Album> updateCompliancyBare(Album album, Compliance<?> compliance) {
        return updateCompliancy(album, compliance);
    }

   
    
    
}
