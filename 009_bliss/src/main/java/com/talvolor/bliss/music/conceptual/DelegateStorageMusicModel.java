/*
 * Adapts an existing WriteableMusicModel to the AbstractWriteableMusicModel base by forwarding
 * almost every query, update and lifecycle call unchanged to the wrapped model, so that model's
 * storage and state answer them. The one exception is the storage-node lookup, which answers
 * itself with an empty Option and never consults the wrapped model. The base class is built with
 * its own NullActivityStream, so nothing the base class does goes through an activity stream
 * belonging to the wrapped model.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.conceptual.model.MusicModelException;
import com.talvolor.bliss.music.conceptual.model.MusicModelLiveUpdates;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.platform.activity.model.NullActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;
import com.talvolor.util.ParameterisedRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Set;

/**
 * No argument checks happen here, so paging bounds, filters and nulls get whatever handling the
 * wrapped model gives them.
 */
public class DelegateStorageMusicModel extends AbstractWriteableMusicModel {
    /**
     * Receives every forwarded call; set once in the constructor and never replaced, so all calls
     * on one instance go to the same model.
     */
    private final WriteableMusicModel wrapped;

    /**
     * The wrapped model is stored as given without a null check, so a null argument only fails on
     * the first forwarded call.
     */
    public DelegateStorageMusicModel(WriteableMusicModel wrapped) {
        // The super call must come first in a Java constructor, which is why the base is set up
        // before the wrapped reference is stored.
        super(new NullActivityStream());
        this.wrapped = wrapped;
    }

    public void albumDeleted(Iterable<? extends Album> albums) {
        wrapped.albumDeleted(albums);
    }

    public void clear() {
        wrapped.clear();
    }

    public List<Compliancy<Album>> getAlbumsCompliancy() {
        return wrapped.getAlbumsCompliancy();
    }

    /**
     * The from/until window is passed through untouched; this class neither clamps nor validates
     * it.
     */
    public List<Compliancy<Album>> getAlbumsCompliancy(int from, int until) {
        return wrapped.getAlbumsCompliancy(from, until);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, int until) {
        return wrapped.getAlbumsCompliancy(startChars, from, until);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
        return wrapped.getAlbumsCompliancy(state);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
        return wrapped.getAlbumsCompliancy(state, from, until);
    }

    /**
     * Returns whatever Compliancy the wrapped model produces for the update, so callers see the
     * wrapped model's stored result.
     */
    public Compliancy<Album> updateCompliancy(Album album, Compliance compliance) {
        return wrapped.updateCompliancy(album, compliance);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int from,
                                                       int until) {
        return wrapped.getAlbumsCompliancy(state, startChars, from, until);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
        return wrapped.getAlbumsCompliancy(progress);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
        return wrapped.getAlbumsCompliancy(progress, from, until);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, int until) {
        return wrapped.getAlbumsCompliancy(artist, from, until);
    }

    public List<Compliancy<Album>> findByName(String name) {
        return wrapped.findByName(name);
    }

    public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
        return wrapped.getArtistsCompliancy(from, until);
    }

    /**
     * Artist and album counts come back as int, while the filtered size overloads below return
     * long, matching the wrapped model's signatures.
     */
    public int artistsSize() {
        return wrapped.artistsSize();
    }

    public void resetAllCompliancy() {
        wrapped.resetAllCompliancy();
    }

    public void reevaluateCompliancy(long albumId) {
        wrapped.reevaluateCompliancy(albumId);
    }

    public void reevaluateAllCompliancy() {
        wrapped.reevaluateAllCompliancy();
    }

    public void shutdown() {
        wrapped.shutdown();
    }

    public int size() {
        return wrapped.size();
    }

    /**
     * The startRegex is handed over as is; whether it is treated as a regular expression depends
     * on the wrapped model.
     */
    public long size(String startRegex) {
        return wrapped.size(startRegex);
    }

    public long size(ComplianceState state) {
        return wrapped.size(state);
    }

    public long size(String startRegex, ComplianceState state) {
        return wrapped.size(startRegex, state);
    }

    public int artistsAlbumSize(Artist artist) {
        return wrapped.artistsAlbumSize(artist);
    }

    public int pendingSize() {
        return wrapped.pendingSize();
    }

    public Compliancy<Album> getCompliancy(long albumId) {
        return wrapped.getCompliancy(albumId);
    }

    public long getIdForArtistAlbum(String artistName, String albumName) {
        return wrapped.getIdForArtistAlbum(artistName, albumName);
    }

    /**
     * An IOException from the wrapped model propagates to the caller; the Writer overload below
     * declares no checked exception.
     */
    public void dump(OutputStream stream) throws IOException {
        wrapped.dump(stream);
    }

    public void dump(Writer writer) {
        wrapped.dump(writer);
    }

    public MusicModelLiveUpdates getLiveUpdates() {
        return wrapped.getLiveUpdates();
    }

    public void cancelAssessments() {
        wrapped.cancelAssessments();
    }

    /**
     * The wrapped model alone tracks the pause period; this class keeps no timer of its own.
     */
    public void dontAssessFor(long timePeriodMillis) {
        wrapped.dontAssessFor(timePeriodMillis);
    }

    public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> closure) {
        wrapped.forAlbumsCompliancy(closure);
    }

    /**
     * A MusicModelException raised by the wrapped model reaches the caller unchanged.
     */
    public void updateAlbum(Album album) throws MusicModelException {
        wrapped.updateAlbum(album);
    }

    /**
     * Always returns Option.none() for any argument, null included, without asking the wrapped
     * model, so callers relying on this lookup never find an album through this adapter.
     */
    public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
        return Option.none();
    }

    public Set<Long> allAlbumIds() {
        return wrapped.allAlbumIds();
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state,
                                                       ComplianceAssessmentIdentification identification,
                                                       int from, int until) {
        return wrapped.getAlbumsCompliancy(state, identification, from, until);

    }

    public long size(ComplianceState state, ComplianceAssessmentIdentification identification) {
        return wrapped.size(state, identification);
    }

    public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state,
                                                       ComplianceAssessmentIdentification identification,
                                                       String[] startChars, int from, int until) {
        return wrapped.getAlbumsCompliancy(state, identification, startChars, from, until);
    }

    public long size(String startRegex, ComplianceState state,
                     ComplianceAssessmentIdentification identification) {
        return wrapped.size(startRegex, state, identification);
    }

    @Override
    public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state,
                                                                 int from,
                                                                 int until) {
        return wrapped.getAlbumsCompliancyByDateDesc(state, from, until);
    }

    /**
     * Begin and end are forwarded one to one; pairing them correctly is left to the caller and the
     * wrapped model.
     */
    @Override
    public void interruptBegin() {
        wrapped.interruptBegin();
    }

    @Override
    public void interruptEnd() {
        wrapped.interruptEnd();
    }

}
