/*
 * Builds lookup results that split Info items into linked and other ones by score, with 0.85 as
 * the default cut-off. Results can come from a stream supplier, a list, by-name collections or an
 * exception. unapply exposes both streams and the exception, the exception converted with toScala.
 */
package com.talvolor.bliss.platform.lookup

import java.util.stream.{Stream, StreamSupport}

import com.talvolor.bliss.music.info.{Info, InfoPredicates, ResultBatch}
import com.talvolor.scala.ScalaOptional._
import com.google.common.base.{Optional, Predicate, Predicates}

import scala.collection.JavaConverters._

object LookupResult {

  val DefaultMinLinkedScore = 0.85

  def defaultLinkedThreshold(i: Info) = i.getScore >= DefaultMinLinkedScore

  def defaultLinkedThresholdPredicate: Predicate[java.lang.Double] = new DefaultLinkedThreshold(DefaultMinLinkedScore)

  def partitionByScore[R <: Info](results: java.lang.Iterable[R]) = results.asScala.toList.partition(defaultLinkedThreshold)

  def linkedReleaseThreshold[R <: Info] = InfoPredicates.score[R](defaultLinkedThresholdPredicate)

  def fromInformationSource[R <: Info](results: () => Stream[ResultBatch[R]]) = {
    // This is a def, so results is called twice, once for each stream, and each stream is
    // deduplicated on its own.
    def flatMapped: Stream[R] = ResultBatch.flatten(results()).distinct()

    new DefaultLookupResult[R](flatMapped.filter(linkedReleaseThreshold), flatMapped.filter(Predicates.not(linkedReleaseThreshold)))
  }

  def fromException[R <: Info](t: Throwable) = LookupResult[R](t)

  def fromResults2[R <: Info](results: java.util.List[R]) = {
    // The split happens eagerly here. A score of 0.85 goes to linked and 0.84 goes to other.
    val linkedOther = partitionByScore(results)
    LookupResult[R](linkedOther._1.toList, linkedOther._2)
  }

  /**
   * Both by-name arguments are evaluated once each, right here, while the streams are built.
   */
  def apply[R <: Info](linked: => Iterable[R], other: => Iterable[R]) =
    new DefaultLookupResult[R](
      StreamSupport.stream(linked.asJava.spliterator, false),
      StreamSupport.stream(other.asJava.spliterator, false))

  def apply[R <: Info](t: Throwable) = new FailureLookupResult[R](t)

  def unapply[R <: Info](lookupResult: LookupResult[R]) =
    Some(lookupResult.getLinkedReleases, lookupResult.getOtherReleases, toScala(lookupResult.getException))
}

trait LookupResult[R <: Info] {

  def getLinkedReleases: Stream[R]

  def getOtherReleases: Stream[R]

  def getException: Optional[_ <: Throwable]
}
