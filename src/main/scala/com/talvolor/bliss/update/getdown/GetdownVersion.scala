/*
 * Wraps a version number string as a Version and orders versions by comparing their strings.
 */
package com.talvolor.bliss.update.getdown

import com.talvolor.bliss.platform.model.Version

abstract class GetdownVersion(versionNumber: String) extends Version {
  /**
   * Only the first eight characters are kept; a shorter versionNumber throws
   * StringIndexOutOfBoundsException.
   */
  override def getAsString(): String = versionNumber.substring(0, 8)

  /**
   * True when the other version's string sorts lexicographically after this one, e.g. "00000002"
   * against "00000001".
   */
  override def earlierThan(version: Version) = {
    (version.getAsString compareTo getAsString()) > 0
  }
}
