/*
 * Builds HTML element ids for album compliancy entries. domIdForCompliancy joins album name,
 * artist name and compliancy id with underscores, escapes the result through makeDomIdSafe and
 * prefixes it with "compliancy".
 */
package com.talvolor.bliss.ui.util

import com.talvolor.bliss.music.conceptual.model.Compliancy
import com.talvolor.bliss.model.{Album, Artists}
import com.google.common.collect.Iterables

object HtmlHelper {

  private val SAFE_DOM_ID_REPLACEMENT: String = "_"
  private val DIV_COMPLIANCY_PREFIX: String = "compliancy"

  /**
   * Each character outside letters, digits and underscore becomes its character code between
   * underscores, so "a b" gives "a_32_b".
   */
  def makeDomIdSafe(s: String): String = {
    "[^A-Za-z0-9_]".r.replaceAllIn(s, m => m.matched.toList.map(x => x.toInt.toString).mkString("_", "_", "_"))
  }

  def domIdForCompliancy(compliancy: Compliancy[Album]): String = {
    val album: Album = compliancy.getElement
    val albumName: String = album.getName
    val artist = album.getArtists
    val artistName: String =  if (Iterables.isEmpty(artist)) "" else Artists.artistIterableName(artist)

    DIV_COMPLIANCY_PREFIX + makeDomIdSafe(albumName +
        SAFE_DOM_ID_REPLACEMENT +
        artistName +
        SAFE_DOM_ID_REPLACEMENT +
        compliancy.getId.toString)
  }

}
