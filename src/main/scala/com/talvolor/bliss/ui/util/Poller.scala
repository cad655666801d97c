/*
 * Holds JavaScript-producing callbacks and runs all of them only when the current album
 * compliancy's compliance result is newer than a given time.
 */
package com.talvolor.bliss.ui.util

import net.liftweb.http.js.JsCmd

import java.util.Date
import com.talvolor.bliss.music.conceptual.model.Compliancy
import com.talvolor.bliss.model.Album

class Poller(compliancy: () => Option[Compliancy[Album]]) {

  var contentGroups : List[() => JsCmd] = List()

  def register(func: () => JsCmd) {
      contentGroups = contentGroups ::: List(func)
  }

  /**
   * Returns Nil when there is no compliancy or no compliance; timestamp is epoch milliseconds.
   */
  def updatesSince(timestamp: Long) : List[JsCmd] = {
    compliancy().map { comp =>
    for {
        group <- contentGroups

        if comp.getCompliance != null && comp.getCompliance.getTimestamp.after(new Date(timestamp))
    } yield group()
    } getOrElse Nil
  }

}
