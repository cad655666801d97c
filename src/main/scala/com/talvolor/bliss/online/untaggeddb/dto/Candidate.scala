/*
 * Immutable candidate record holding its file suggestions, with a factory for Java callers.
 */
package com.talvolor.bliss.online.untaggeddb.dto

import scala.collection.JavaConversions._

case class Candidate(title: String, source: String, location: String, fileSuggestions: List[FileSuggestion])

object Candidate {
  def forJavaIterables(title: String, source: String, location: String, fileSuggestions: java.lang.Iterable[FileSuggestion]) =
    // The JavaConversions import lets toList run directly on the Java iterable, giving an
    // immutable Scala List.
    Candidate(title, source, location, fileSuggestions.toList)
}
