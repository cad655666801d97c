/*
 * Finds the medium of a release that holds a given disc id.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Medium;
import com.talvolor.musicbrainz.MusicBrainzDiscId;
import com.talvolor.musicbrainz.Release;
import com.google.common.collect.Iterables;

public class Mediums {
  public static Medium findIn(final Release release, MusicBrainzDiscId mbDiscId) {

    // Takes the first matching medium. If none matches, next() throws NoSuchElementException, so
    // callers must know the disc belongs to the release.
    return Iterables.filter(release.getMediums(), MediumPredicates.discIdIs(mbDiscId)).iterator()
        .next();

  }

}
