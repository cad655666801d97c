package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info._
import com.google.common.base.Optional

/**
  * A LookupService that does nothing. Always returns an empty lookup result and does not retrieve information.
  *
  */
abstract class NullLookupService[T, R <: Info] extends LookupService[T, R] {

  override def lookup(subject: T): LookupResult[R] = new NullLookupResult[R]()

  override def flush(subject: T): Unit = Unit

  override def flush(): Unit = Unit

  /**
   * Unlike lookup, which returns an empty result, peek reports that no result is held.
   */
  override def peek(subject: T): Optional[LookupResult[R]] = Optional.absent()

  override def shutdown: Unit = Unit
}
