package com.talvolor.bliss.platform.lookup

import java.util
import java.util.stream.{Collectors, Stream}

import com.talvolor.bliss.music.info.Info
import com.google.common.base.Optional

/**
 * The linked and other releases of a lookup. Streams given are read once, when the result is
 * made, so the result can be read any number of times and be stored.
 */
class DefaultLookupResult[R <: Info](linked: util.List[R], other: util.List[R]) extends LookupResult[R] with Serializable {

  def this(linked: Stream[R], other: Stream[R]) =
    this(linked.collect(Collectors.toList[R]), other.collect(Collectors.toList[R]))

  override def getLinkedReleases: Stream[R] = linked.stream()

  override def getOtherReleases: Stream[R] = other.stream()

  override def getException: Optional[_ <: Throwable] = Optional.absent()

  private def writeReplace: Object = new DefaultLookupResultSerialisationProxy[R](new util.ArrayList(linked), new util.ArrayList(other))

  override def toString = s"DefaultLookupResult(linked: $linked, other: $other)"
}
