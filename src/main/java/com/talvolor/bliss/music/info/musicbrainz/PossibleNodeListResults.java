/*
 * Immutable holder pairing a DOM NodeList of results with a predicate that selects a
 * post-processor and a score. The fields are package-private, and instances come only from
 * valueOf.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.google.common.base.Predicate;

import org.w3c.dom.NodeList;

public class PossibleNodeListResults<T>
{
   final NodeList results;
   final Predicate<T> postProcessorSelector;
   final double score;

   private PossibleNodeListResults(NodeList propValue,
                                  Predicate<T> predicate,
                                  double score)
   {
      this.results = propValue;
      this.postProcessorSelector = predicate;
      this.score = score;
   }

   public static <T> PossibleNodeListResults<T> valueOf(NodeList propValue,
                                                        Predicate<T> predicate,
                                                        double score)
   {
      return new PossibleNodeListResults<T>(propValue, predicate, score);
   }
}
