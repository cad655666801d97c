/*
 * Writeable music model that holds nothing and does nothing: queries return an empty list or set,
 * zero, null, -1 or Option.none(), and the update, listener, evaluation, dump and interrupt
 * methods are no-ops. Where a value object is required it returns a shared null object instead:
 * NullMusicModelLiveUpdates for live updates, NullAlbumCompliancy for updateCompliancy and
 * NullAlbum for lookupAlbum. No call changes state, so calls may come in any order and nothing
 * needs shutting down.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class NullMusicModel implements WriteableMusicModel {

    private static final Future<Long> NULL_TASK = new FutureTask<Long>(new Runnable() {
        @Override
        public void run() {
        }
    }, null);

    /**
     * The listener is discarded, so it never receives an event.
     */
    @Override
    public void addMusicModelListener(MusicModelListener listener) {
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy() {
        // Collections.emptyList is immutable; callers that try to add to the returned list get
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public void reevaluateAllCompliancy() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void resetAllCompliancy() {
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        return Collections.emptyList();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Compliancy<Album> getCompliancy(long albumId) {
        // Returns null, the interface's documented answer for an unknown album id, since no id is
        // known here.
        return null;
    }

    @Override
    public long getIdForArtistAlbum(String artistName, String albumName) {
        // -1 is the interface's documented value for an unknown artist and album pair.
        return -1;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress complianceProgress) {
        return Collections.emptyList();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(int begin, int end) {
        // The begin and end arguments are ignored; any range yields the same empty list.
        return Collections.emptyList();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int first, int maxResults) {
        return Collections.emptyList();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int begin, int end) {
        return Collections.emptyList();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress complianceProgress, int begin, int end) {
        return Collections.emptyList();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int first, int maxResults) {
        return Collections.emptyList();
    }

    @Override
    public int pendingSize() {
        return 0;
    }

    @Override
    public long size(String startChar) {
        return 0;
    }

    @Override
    public long size(ComplianceState state) {
        return 0;
    }

    @Override
    public long size(String startChar, ComplianceState state) {
        return 0;
    }

    @Override
    public void dump(OutputStream outputStream) throws IOException {
    }

    @Override
    public void reevaluateCompliancy(long albumId) {
    }

    @Override
    public void dump(Writer writer) {
    }

    @Override
    public MusicModelLiveUpdates getLiveUpdates() {
        // A shared null object rather than null, so callers can use the result without a null
        // check.
        return NullMusicModelLiveUpdates.INSTANCE;
    }

    @Override
    public void albumDeleted(Iterable<? extends Album> albums) {
    }

    @Override
    public void albumUpdated(Album album) {
    }

    /**
     * Lock and unlock keep no count, so unbalanced calls have no effect.
     */
    @Override
    public void lockNotifications(Album lockedAlbum) {
    }

    @Override
    public void unlockNotifications(Album unlockedAlbum) {
    }

    @Override
    public List<Compliancy<Album>> findByName(String name) {
        return Collections.emptyList();
    }

    @Override
    public void clear() {
    }

    @Override
    public Compliancy<Album> updateCompliancy(Album album, Compliance compliance) {
        // The album and compliance are dropped; callers get the shared NullAlbumCompliancy back.
        return NullAlbumCompliancy.INSTANCE;
    }

    @Override
    public List<Compliancy<Artist>> getArtistsCompliancy(int begin, int end) {
        return Collections.emptyList();
    }

    @Override
    public int artistsSize() {
        return 0;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int first, int maxResults) {
        return Collections.emptyList();
    }

    @Override
    public int artistsAlbumSize(Artist artist) {
        return 0;
    }

    @Override
    public void cancelAssessments() {
    }

    @Override
    public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> albumClosure) {
    }

    @Override
    public Set<Long> allAlbumIds() {
        return Collections.emptySet();
    }

    /**
     * Declared to throw MusicModelException but never does, and the album is not stored.
     */
    @Override
    public void updateAlbum(Album album) throws MusicModelException {
    }

    @Override
    public void submitToListeners(Album album) throws MusicModelException {
    }

    @Override
    public Album lookupAlbum(Album potentiallyOutOfDateAlbum) {
        // Whatever album is passed, the shared NullAlbum comes back, so a caller using the result
        // sees none of the album's data.
        return NullAlbum.INSTANCE;
    }

    /**
     * Ignores the execution record, so no compliancy is updated.
     */
    @Override
    public void updateAlbumCompliancyIfItStillExists(Album album, ComplianceExecution executionRecord) {
    }

    @Override
    public void reevaluateCompliancy(Album album) {
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState complianceState, ComplianceAssessmentIdentification complianceId, int first, final int maxResults) {
        return Collections.emptyList();
    }

    @Override
    public long size(ComplianceState complianceState, ComplianceAssessmentIdentification complianceId) {
        return 0;
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState complianceState, ComplianceAssessmentIdentification complianceId, String[] startChars, int first, int maxResults) {
        // ImmutableList.of() behaves like Collections.emptyList() for callers: empty and
        // unmodifiable.
        return ImmutableList.of();
    }

    @Override
    public long size(String startChar, ComplianceState complianceState, ComplianceAssessmentIdentification complianceId) {
        return 0;
    }

    @Override
    public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
        // No storage node maps to an album, so the lookup gives Option.none() for any node.
        return Option.none();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState complianceState, int first, int maxResults) {
        return ImmutableList.of();
    }


    /**
     * Interrupt begin and end are independent no-ops; nothing is paused between them.
     */
    @Override
    public void interruptBegin() {
    }

    @Override
    public void interruptEnd() {
    }
}
