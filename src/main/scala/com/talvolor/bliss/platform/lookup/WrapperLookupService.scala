package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info._
import com.google.common.base.Optional

/**
  * LookupService which simply wraps another LookupService, delegating all calls to that service.
  *
  */
class WrapperLookupService[T, R <: Info](wrapped: LookupService[T, R]) extends LookupService[T, R] {

  /**
   * Every method forwards unchanged, so overriding one in a subclass leaves the rest delegating.
   */
  override def lookup(subject: T) = wrapped.lookup(subject)

  override def peek(subject: T): Optional[LookupResult[R]] = wrapped.peek(subject)

  override def flush(subject: T): Unit = wrapped.flush(subject)

  override def flush(): Unit = wrapped.flush()

  /**
   * Shutting down the wrapper also shuts down the wrapped service.
   */
  override def shutdown(): Unit = wrapped.shutdown
}
