/*
 * A do-nothing implementation of MusicModelLiveUpdates. Every add method ignores its arguments,
 * keeps no reference to the listener and returns an empty immutable list. The remove, notify and
 * clear methods have empty bodies, so no listener ever receives a callback.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.util.RangeListener;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NullMusicModelLiveUpdates implements MusicModelLiveUpdates
{
   /**
    * One shared instance is enough because the class holds no state.
    */
   public static final MusicModelLiveUpdates INSTANCE = new NullMusicModelLiveUpdates();

   /**
    * Protected, so subclasses can still extend this class.
    */
   protected NullMusicModelLiveUpdates()
   {
      super();
   }

   @Override
   public List<Compliancy<Album>> addListener(RangeListener<Compliancy<Album>> listener, int from, int to)
   {
      // The range from..to is ignored, so the result is empty even for 0..10; changing the
      // returned ImmutableList throws UnsupportedOperationException.
      return ImmutableList.<Compliancy<Album>>of();
   }

   @Override
   public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, String[] startStrings, int from, int to)
   {
      return ImmutableList.<Compliancy<Album>>of();
   }

   /**
    * Has no effect whether or not the listener was ever added, since none is stored.
    */
   @Override
   public void removeListener(RangeListener<Compliancy<Album>> listener)
   {
   }

   /**
    * The compliance state, assessment id and start strings are ignored like every other filter.
    */
   @Override
   public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, ComplianceState complianceState, ComplianceAssessmentIdentification capId,
         String[] startStrings, int from, int to)
   {
      return ImmutableList.<Compliancy<Album>>of();
   }

   @Override
   public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, Artist artist, int from, int to)
   {
      return ImmutableList.<Compliancy<Album>>of();
   }

   /**
    * The entityId is ignored, and the listener is not kept.
    */
   @Override
   public void addCompliancyListener(MusicModelCompliancyListener remoteListener, long entityId)
   {
   }

   @Override
   public void removeCompliancyListener(MusicModelCompliancyListener localListener)
   {
   }

   @Override
   public List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, ComplianceState complianceState, ComplianceAssessmentIdentification capId, int from, int to)
   {
      return ImmutableList.<Compliancy<Album>>of();
   }

   /**
    * Dropped, because no listener is held to be told.
    */
   @Override
   public void notifyRemoved(Compliancy<Album> compliancy)
   {
   }

   @Override
   public void notifyUpdated(Compliancy<Album> compliancy)
   {
   }

   /**
    * There is no registered state to clear.
    */
   @Override
   public void clear()
   {
   }
}
