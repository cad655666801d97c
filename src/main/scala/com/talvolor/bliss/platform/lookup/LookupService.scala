package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info.Info
import com.google.common.base.Optional

/**
 * Looks up results of type R for subjects of type T.
 */
trait LookupService[T, R <: Info] {

  def lookup(subject: T): LookupResult[R]

  /**
   * Unlike lookup, peek may return absent.
   */
  def peek(subject: T): Optional[LookupResult[R]]

  def flush(subject: T)

  def flush()

  def shutdown
}
