package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint;
import com.talvolor.bliss.policy.tag.auto.StorageNodeFingerprinter$;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import scala.Option;

/**
 * Class for querying musicbrainz using tracks
 * Takes a list of tracks in the constructor
 */
public class MusicBrainzTrackOnlyFingerprintQuery extends MusicBrainzFingerprintQuery
{
   private Iterable<Track> tracks;

   /**
    * @param tracks to be used to query musicbrainz
    * @param props of properties wanted
    * @param httpConfig for http calls
    */
   public MusicBrainzTrackOnlyFingerprintQuery(final Iterable<Track> tracks, final Property<?>[] props, final HttpClientConfiguration httpConfig)
   {
      // Defaults to the StorageNodeFingerprinter Scala object singleton.
      this(tracks, props, httpConfig, StorageNodeFingerprinter$.MODULE$);
   }

   /**
    * @param tracks to be used to query musicbrainz
    * @param props wanted
    * @param httpConfig for http calls
    * @param fingerprinter used to fingerprint storage nodes
    */
   public MusicBrainzTrackOnlyFingerprintQuery(final Iterable<Track> tracks,
                                               final Property<?>[] props,
                                               final HttpClientConfiguration httpConfig,
                                               final Function<StorageNode, Option<AudioFingerprint<StorageNode>>> fingerprinter)
   {
      // The score is fixed at 1.
      super(props, 1d, httpConfig, fingerprinter);
      this.tracks = tracks;
   }

   @Override
   public XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo> forProperties(Property<?>[] props)
   {
      // Keeps the same tracks and fingerprinter; only the props change.
      return new MusicBrainzTrackOnlyFingerprintQuery(tracks, props, httpConfig(), fingerprintSupplier);
   }

   @Override
   protected Collection<Track> getTracks()
   {
      // Returns a fresh copy on each call. Guava's copyOf throws NullPointerException on a null
      // element.
      return ImmutableList.copyOf(tracks);
   }

   @Override
   protected FingerprintValidation validate(DistinctRelease release)
   {
      // Accepts every release with a fresh validation, without inspecting the release.
      return FingerprintValidation.create();
   }

}
