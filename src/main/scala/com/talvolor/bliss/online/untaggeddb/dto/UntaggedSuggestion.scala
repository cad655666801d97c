/*
 * Groups untagged nodes under a parent path and title together with a list of candidates; the
 * factory copies two Java iterables into Scala Lists.
 */
package com.talvolor.bliss.online.untaggeddb.dto

import scala.collection.JavaConversions._

case class UntaggedSuggestion(parentPath: String, title: String, nodes: List[UntaggedNode], candidates: List[Candidate])

object UntaggedSuggestion {
  def forJavaIterables(parentPath: String, title: String, nodes: java.lang.Iterable[UntaggedNode], candidates: java.lang.Iterable[Candidate]): UntaggedSuggestion =
    // Each iterable is traversed once by toList, in its own iteration order.
    UntaggedSuggestion(parentPath, title, nodes.toList, candidates.toList)
}
