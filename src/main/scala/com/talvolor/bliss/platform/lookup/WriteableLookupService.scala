package com.talvolor.bliss.platform.lookup

import java.net.URL

import com.talvolor.bliss.music.info.Info

/**
 * A lookup service where the user can pin which releases, by data URL, are linked to a subject.
 */
trait WriteableLookupService[T, R <: Info] extends LookupService[T, R] {

  def setLinkedReleases(subject: T, linkedReleases: java.lang.Iterable[URL])

  def unsetLinkedReleases(subject: T)
}
