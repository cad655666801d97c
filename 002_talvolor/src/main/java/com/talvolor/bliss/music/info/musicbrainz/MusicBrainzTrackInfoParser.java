/*
 * Maps a MusicBrainz Track to TrackInfo title, number and artist values. createPropXPaths returns
 * one key/post-processor entry per key, and each entry applies a single function to the track. The
 * title and artist functions return null when the track lacks the data.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.TrackInfo;
import com.talvolor.bliss.music.info.common.FunctionPostProcessor;
import com.talvolor.bliss.music.info.common.GenericTrackInfoParser;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessors;
import com.talvolor.musicbrainz.Recording;
import com.talvolor.musicbrainz.Track;
import com.talvolor.musicbrainz.utils.NameCreditFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Map;

class MusicBrainzTrackInfoParser extends GenericTrackInfoParser<Track>
{
   protected Map<PropertyKey<?>,PostProcessor<?,?,?,?>>
   createPropXPaths(double score, final HttpClientConfiguration httpConfig)
   {
      // ImmutableMap.Builder rejects duplicate keys at build, so each TrackInfo key may appear
      // only once.
      return ImmutableMap.<PropertyKey<?>,PostProcessor<?,?,?,?>>builder()
          .put(PostProcessors.newKeyProcessor(TrackInfo.TITLE, FunctionPostProcessor.single(
              new Function<Track, String>()
              {
                 public String apply(final Track track)
                 {
                    // The title falls back from track to recording: a track title wins even when
                    // the recording has one, and with neither the result is null.
                    String trackTitle = track.getTitle();
                    Recording recording = track.getRecording();
                    if (trackTitle != null)
                    {
                       return trackTitle;
                    }
                    if (recording != null)
                    {
                       return recording.getTitle();
                    }
                    return null;
                 }
              }
          )))
          .put(PostProcessors.newKeyProcessor(TrackInfo.NUMBER, FunctionPostProcessor.single(
              new Function<Track, String>()
              {
                 public String apply(final Track track)
                 {
                    // The position is passed through as the track's raw string.
                    return track.getPosition();
                 }
              }
          )))
          .put(PostProcessors.newKeyProcessor(TrackInfo.ARTIST, FunctionPostProcessor.single(
              new Function<Track, String>()
              {
                 public String apply(final Track track)
                 {
                    // The artist comes from the recording's credit, not the track's. Name credits
                    // are joined with a comma and no space, so A and B give "A,B". The result is
                    // null when the recording or its credit is missing.
                    if (track.getRecording() != null && track.getRecording().getArtistCredit() != null)
                    {
                       return Joiner.on(",")
                           .join(Iterables.transform(
                           track.getRecording().getArtistCredit().getNameCredits(), NameCreditFunctions.NAME));
                    }
                    return null;
                 }
              }
          )))
          .build();
   }


}
