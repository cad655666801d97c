/*
 * Static factory that returns a new MusicBrainzQueryContextImpl on each call, typed as its
 * interface.
 */
package com.talvolor.bliss.music.info.musicbrainz;

public class XmlHttpQueryContexts {

  public static MusicBrainzQueryContext newMusicBrainzContext() {
    return new MusicBrainzQueryContextImpl();
  }
}
