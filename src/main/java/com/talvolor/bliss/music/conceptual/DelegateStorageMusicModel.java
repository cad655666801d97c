/*
 * Wraps a WriteableMusicModel and passes each call it overrides straight to that model with the
 * same arguments, returning the wrapped model's result unchanged. It passes a NullActivityStream
 * to the superclass and keeps no state of its own beyond the wrapped reference. So every read
 * reflects the wrapped model at the moment of the call, and every write changes that model
 * directly.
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

public class DelegateStorageMusicModel extends AbstractWriteableMusicModel {

   /**
    * The only state: every overridden method reads or writes through this reference, so it must
    * not be null when a method is called.
    */
   private final WriteableMusicModel wrapped;

   public DelegateStorageMusicModel(WriteableMusicModel wrapped) {
      // The superclass gets a NullActivityStream, so this wrapper sets up no activity stream of
      // its own for the superclass to use.
      super(new NullActivityStream());
      this.wrapped = wrapped;
   }

   @Override
   public void albumDeleted(Iterable<? extends Album> albums) {
      // Deletion goes to the wrapped model; no local index or cache exists here to update.
      wrapped.albumDeleted(albums);
   }

   @Override
   public void clear() {
      // Clears the wrapped model itself, so any other holder of that model sees it emptied too.
      wrapped.clear();
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy() {
      return wrapped.getAlbumsCompliancy();
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(int from, int until) {
      // from and until are passed unchanged, so paging bounds and their handling are whatever the
      // wrapped model uses.
      return wrapped.getAlbumsCompliancy(from, until);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int from, int until) {
      // startChars is passed on as the same array reference; changing it after the call can affect
      // only the wrapped model's use of it.
      return wrapped.getAlbumsCompliancy(startChars, from, until);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state) {
      return wrapped.getAlbumsCompliancy(state);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int from, int until) {
      return wrapped.getAlbumsCompliancy(state, from, until);
   }

   @Override
   public Compliancy<Album> updateCompliancy(Album album, Compliance compliance) {
      // Returns the wrapped model's Compliancy after its update, with no copy or change made here.
      return wrapped.updateCompliancy(album, compliance);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int from, int until) {
      return wrapped.getAlbumsCompliancy(state, startChars, from, until);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress) {
      return wrapped.getAlbumsCompliancy(progress);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress progress, int from, int until) {
      return wrapped.getAlbumsCompliancy(progress, from, until);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int from, int until) {
      return wrapped.getAlbumsCompliancy(artist, from, until);
   }

   @Override
   public List<Compliancy<Album>> findByName(String name) {
      return wrapped.findByName(name);
   }

   @Override
   public List<Compliancy<Artist>> getArtistsCompliancy(int from, int until) {
      return wrapped.getArtistsCompliancy(from, until);
   }

   @Override
   public int artistsSize() {
      return wrapped.artistsSize();
   }

   @Override
   public void resetAllCompliancy() {
      // Reset and reevaluation below run entirely in the wrapped model; this wrapper adds no
      // locking or ordering around them.
      wrapped.resetAllCompliancy();
   }

   @Override
   public void reevaluateCompliancy(long albumId) {
      wrapped.reevaluateCompliancy(albumId);
   }

   @Override
   public void reevaluateAllCompliancy() {
      wrapped.reevaluateAllCompliancy();
   }

   @Override
   public void shutdown() {
      // Shuts down the wrapped model and not just this wrapper, so the wrapped instance should not
      // be used after this call.
      wrapped.shutdown();
   }

   @Override
   public int size() {
      return wrapped.size();
   }

   @Override
   public long size(String startRegex) {
      // The regex string is handed over as given; matching and any pattern errors happen in the
      // wrapped model.
      return wrapped.size(startRegex);
   }

   @Override
   public long size(ComplianceState state) {
      return wrapped.size(state);
   }

   @Override
   public long size(String startRegex, ComplianceState state) {
      return wrapped.size(startRegex, state);
   }

   @Override
   public int artistsAlbumSize(Artist artist) {
      return wrapped.artistsAlbumSize(artist);
   }

   @Override
   public int pendingSize() {
      return wrapped.pendingSize();
   }

   @Override
   public Compliancy<Album> getCompliancy(long albumId) {
      return wrapped.getCompliancy(albumId);
   }

   @Override
   public long getIdForArtistAlbum(String artistName, String albumName) {
      return wrapped.getIdForArtistAlbum(artistName, albumName);
   }

   @Override
   public void dump(OutputStream outputStream) throws IOException {
      // IOException from the wrapped dump propagates to the caller unchanged.
      wrapped.dump(outputStream);
   }

   @Override
   public void dump(Writer writer) {
      wrapped.dump(writer);
   }

   @Override
   public MusicModelLiveUpdates getLiveUpdates() {
      // Live update listeners registered on the returned object attach to the wrapped model.
      return wrapped.getLiveUpdates();
   }

   @Override
   public void cancelAssessments() {
      wrapped.cancelAssessments();
   }

   @Override
   public void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> closure) {
      // The closure runs inside the wrapped model's iteration, so it sees that model's albums in
      // its order.
      wrapped.forAlbumsCompliancy(closure);
   }

   @Override
   public void updateAlbum(Album album) throws MusicModelException {
      // MusicModelException from the wrapped model propagates unchanged to the caller.
      wrapped.updateAlbum(album);
   }

   @Override
   public Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode sn) {
      // The Option comes straight from the wrapped model, so an empty result means that model
      // found no album for the node.
      return wrapped.getAlbumForStorageNode(sn);
   }

   @Override
   public Set<Long> allAlbumIds() {
      return wrapped.allAlbumIds();
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, int from, int until) {
      // Assessment-specific queries pass the identification through as given, as the state-only
      // overloads do.
      return wrapped.getAlbumsCompliancy(state, id, from, until);
   }

   @Override
   public long size(ComplianceState state, ComplianceAssessmentIdentification id) {
      return wrapped.size(state, id);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification id, String[] startChars, int from, int until) {
      return wrapped.getAlbumsCompliancy(state, id, startChars, from, until);
   }

   @Override
   public long size(String startRegex, ComplianceState state, ComplianceAssessmentIdentification id) {
      return wrapped.size(startRegex, state, id);
   }

   @Override
   public List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int from, int until) {
      return wrapped.getAlbumsCompliancyByDateDesc(state, from, until);
   }

   @Override
   public void interruptBegin() {
      // interruptBegin and interruptEnd are forwarded one for one, so callers must pair them
      // against the wrapped model just as they would call it directly.
      wrapped.interruptBegin();
   }

   @Override
   public void interruptEnd() {
      wrapped.interruptEnd();
   }
}
