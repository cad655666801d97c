/*
 * Release predicates for filtering MusicBrainz results.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.musicbrainz.Release;
import com.google.common.base.Predicate;

import org.apache.commons.lang.ArrayUtils;

public class MusicBrainzReleasePredicates
{
   /**
    * Matches a release whose id equals any of ids; when no ids are given, nothing matches.
    */
   public static Predicate<Release> withId(final String... ids)
   {
      return new Predicate<Release>()
      {
         public boolean apply(Release release)
         {
            return ArrayUtils.contains(ids, release.getId());
         }
      };
   }
}
