/*
 * A lookup result of a failed lookup: each release getter returns a new empty stream, and
 * getException and toString carry the given throwable.
 */
package com.talvolor.bliss.platform.lookup

import java.util.stream.Stream

import com.talvolor.bliss.music.info.Info
import com.google.common.base.Optional

/**
 * A lookup that failed: no releases, and the failure.
 */
class FailureLookupResult[R <: Info](t: Throwable) extends LookupResult[R] with Serializable {

  override def getLinkedReleases: Stream[R] = java.util.Collections.emptyList[R]().stream()

  override def getOtherReleases: Stream[R] = java.util.Collections.emptyList[R]().stream()

  /**
   * Guava's Optional.of throws on null, so t must not be null here.
   */
  override def getException: Optional[_ <: Throwable] = Optional.of(t)

  override def toString = s"FailureLookupResult($t)"
}
