package com.talvolor.bliss.platform.lookup

import java.util.stream.Stream

import com.talvolor.bliss.music.info.{Info, ResultBatch}

/**
 * A lookup service that also gives the batches of results as the information source returned them.
 */
trait RawLookupService[T, R <: Info] extends LookupService[T, R] {

  def lookupRaw(subject: T): Stream[ResultBatch[R]]
}
