/*
 * Extracts the earliest four-digit year from a MusicBrainz release date string.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ParseMusicBrainzDateFromReleaseEvents implements Function<String, String>
{
   /**
    * Every four-digit run is collected and the earliest wins: "1999-2003" gives "1999", and
    * "12345" gives "1234".
    */
   private static final Pattern YEAR_EXTRACTOR = Pattern.compile("([0-9]{4})");
   static ParseMusicBrainzDateFromReleaseEvents INSTANCE = new ParseMusicBrainzDateFromReleaseEvents();

   private ParseMusicBrainzDateFromReleaseEvents()
   {
   }

   public String apply(final String date)
   {
      // The TreeSet removes duplicates and orders strings lexicographically, which for four-digit
      // years is numeric order, so its first element is the earliest. For example, "2003-1999"
      // gives "1999".
      Set<String> sortedUniqueYears = Sets.newTreeSet();
      Matcher matcher = YEAR_EXTRACTOR.matcher(date);
      while (matcher.find())
      {
         sortedUniqueYears.add(matcher.group(1));
      }
      // Returns an empty string, not null, when the input has no four-digit run.
      if (sortedUniqueYears.isEmpty())
      {
         return "";
      }
      return sortedUniqueYears.iterator().next();
   }
}
