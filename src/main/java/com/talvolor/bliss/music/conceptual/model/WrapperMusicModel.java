/*
 * Implements WriteableMusicModel by forwarding each call, with the same arguments, to the wrapped
 * model and returning its result unchanged. Its only addition is in shutdown, which also shuts
 * down the TaggedListener given at construction, once the model has shut down. It has no state of
 * its own and adds no checks, locking or notifications.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Set;

public class WrapperMusicModel implements WriteableMusicModel {
    /**
     * Receives every call, including reads, paging and mutations; results and exceptions pass back
     * to the caller untouched.
     */
    private final WriteableMusicModel musicModel;
    /**
     * Used only by shutdown; nothing here registers it with the model.
     */
    private final TaggedListener bufferedListener;

    /**
     * Neither argument is checked, so a null listener only fails, with a NullPointerException,
     * when shutdown runs.
     */
    public WrapperMusicModel(WriteableMusicModel writeableMusicModelImpl, TaggedListener listener) {
        musicModel = writeableMusicModelImpl;
        bufferedListener = listener;
    }

    @Override
    public void addMusicModelListener(MusicModelListener listener) {
        // Listeners join the wrapped model, so they hear of changes made through that model,
        // whether or not they came through this wrapper.
        musicModel.addMusicModelListener(listener);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy() {
        return musicModel.getAlbumsCompliancy();
    }

    @Override
    public void reevaluateAllCompliancy() {
        musicModel.reevaluateAllCompliancy();
    }

    @Override
    public void resetAllCompliancy() {
        musicModel.resetAllCompliancy();
    }

    @Override
    public void shutdown() {
        // The model shuts down first; if its shutdown throws, the listener is never shut down.
        musicModel.shutdown();
        bufferedListener.shutdown();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        return musicModel.getAlbumsCompliancy(state);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
        return musicModel.getAlbumsCompliancy(progress);
    }

    @Override
    public int size() {
        return musicModel.size();
    }

    @Override
    public Compliancy<Album> getCompliancy(long albumId) {
        return musicModel.getCompliancy(albumId);
    }

    @Override
    public long getIdForArtistAlbum(String artistName, String albumName) {
        return musicModel.getIdForArtistAlbum(artistName, albumName);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(int from, int until) {
        // The from and until bounds pass through unchanged, so their meaning and range checks
        // belong to the wrapped model.
        return musicModel.getAlbumsCompliancy(from, until);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, int until) {
        return musicModel.getAlbumsCompliancy(startChars, from, until);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
        return musicModel.getAlbumsCompliancy(state, from, until);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
        return musicModel.getAlbumsCompliancy(progress, from, until);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int from, int until) {
        return musicModel.getAlbumsCompliancy(state, startChars, from, until);
    }

    @Override
    public int pendingSize() {
        return musicModel.pendingSize();
    }

    @Override
    public long size(String startRegex) {
        return musicModel.size(startRegex);
    }

    @Override
    public long size(ComplianceState state) {
        return musicModel.size(state);
    }

    @Override
    public long size(String startRegex, ComplianceState state) {
        return musicModel.size(startRegex, state);
    }

    @Override
    public void dump(OutputStream outputStream) throws IOException {
        musicModel.dump(outputStream);
    }

    @Override
    public void dump(Writer writer) {
        musicModel.dump(writer);
    }

    @Override
    public void reevaluateCompliancy(long albumId) {
        musicModel.reevaluateCompliancy(albumId);
    }

    @Override
    public MusicModelLiveUpdates getLiveUpdates() {
        return musicModel.getLiveUpdates();
    }

    @Override
    public List<Compliancy<Album>> findByName(String name) {
        return musicModel.findByName(name);
    }

    @Override
    public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
        return musicModel.getArtistsCompliancy(from, until);
    }

    @Override
    public int artistsSize() {
        return musicModel.artistsSize();
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, int until) {
        return musicModel.getAlbumsCompliancy(artist, from, until);
    }

    @Override
    public int artistsAlbumSize(Artist artist) {
        return musicModel.artistsAlbumSize(artist);
    }

    @Override
    public void cancelAssessments() {
        // No pool or queue of its own exists here, so cancelling is entirely the wrapped model's
        // work.
        musicModel.cancelAssessments();
    }

    @Override
    public void albumUpdated(Album album) throws MusicModelException {
        // A MusicModelException from the wrapped model reaches the caller unchanged.
        musicModel.albumUpdated(album);
    }

    @Override
    public void albumDeleted(Iterable<? extends Album> albums) {
        musicModel.albumDeleted(albums);
    }

    @Override
    public void lockNotifications(Album lockedAlbum) {
        musicModel.lockNotifications(lockedAlbum);
    }

    @Override
    public void unlockNotifications(Album unlockedAlbum) {
        musicModel.unlockNotifications(unlockedAlbum);
    }

    @Override
    public void clear() {
        // Clears the wrapped model only; the buffered listener is left as it was.
        musicModel.clear();
    }

    @Override
    public Compliancy<Album> updateCompliancy(Album album, Compliance compliance) {
        return musicModel.updateCompliancy(album, compliance);
    }

    @Override
    public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> closure) {
        // The closure runs inside the wrapped model, on whatever threads and in whatever order it
        // chooses.
        musicModel.forAlbumsCompliancy(closure);
    }

    @Override
    public void updateAlbum(Album album) throws MusicModelException {
        musicModel.updateAlbum(album);
    }

    @Override
    public void submitToListeners(Album album) throws MusicModelException {
        // Passes the album straight to the wrapped model's own listener dispatch.
        musicModel.submitToListeners(album);
    }

    @Override
    public Album lookupAlbum(Album potentiallyOutOfDateAlbum) {
        return musicModel.lookupAlbum(potentiallyOutOfDateAlbum);
    }

    @Override
    public void updateAlbumCompliancyIfItStillExists(Album album, ComplianceExecution executionRecord) {
        musicModel.updateAlbumCompliancyIfItStillExists(album, executionRecord);
    }

    @Override
    public Set<Long> allAlbumIds() {
        return musicModel.allAlbumIds();
    }

    @Override
    public void reevaluateCompliancy(Album album) {
        musicModel.reevaluateCompliancy(album);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, int from, int until) {
        return musicModel.getAlbumsCompliancy(state, id, from, until);
    }

    @Override
    public long size(ComplianceState state, ComplianceAssessmentIdentification id) {
        return musicModel.size(state, id);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, String[] startChars, int from, int until) {
        return musicModel.getAlbumsCompliancy(state, id, startChars, from, until);
    }

    @Override
    public long size(String startRegex, ComplianceState state, ComplianceAssessmentIdentification id) {
        return musicModel.size(startRegex, state, id);
    }

    @Override
    public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode storageNode) {
        return musicModel.getAlbumForStorageNode(storageNode);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int from, int until) {
        return musicModel.getAlbumsCompliancyByDateDesc(state, from, until);
    }

    @Override
    public void interruptBegin() {
        // No nesting count is kept here, so matching interruptBegin with interruptEnd is left to
        // callers and the wrapped model.
        musicModel.interruptBegin();
    }

    @Override
    public void interruptEnd() {
        musicModel.interruptEnd();
    }
}
