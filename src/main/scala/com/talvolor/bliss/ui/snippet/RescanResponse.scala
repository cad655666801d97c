/*
 * Builds a "Rescan" response for one album, found through the supplied compliancy lookup. execute
 * flushes the caches of each of the album's storage nodes and refreshes the album from them. It
 * then re-evaluates the newest album, at zero cost, and reports that it is rescanning.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.{Album, Execution}
import com.talvolor.scala.ScalaOption._
import com.talvolor.bliss.music.policy._
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.platform.model.Platform
import com.talvolor.bliss.ui.model.MusicModel
import com.talvolor.bliss.music.conceptual.model.Compliancy

class RescanResponse(compLookup: () => Option[Compliancy[Album]]) extends DefaultResponse {
  override def getTitle(): String = "Rescan"

  def getDescription(): String = "Re-assesses this album and potentially automatically fixes any problems"

  def getImageLocation() = null

  def getThumbnailLocation() = null

  def getProbability(): Double = 1

  def execute(activity: ActivityLog, platform: Platform): Execution = {
    def reeval(album: Album): SuccessfulResponseExecution = {
      MusicModel.reevaluate(album)
      SuccessfulResponseExecution.costing(0).message("Rescanning")
    }

    var res = compLookup().map(comp => {
      import collection.JavaConversions._
      comp.getElement.getStorageNodes.foreach(_.flushCache())
      // If the refresh gives no latest album, the album already held by the compliancy is
      // re-evaluated instead.
      val latestAlbum = toScala(MusicModel.updateFromStorageNodes(comp.getElement).getLatestAlbum)
      latestAlbum match {
        case Some(latest) => reeval(latest)
        case _ => reeval(comp.getElement)
      }
    })
    // An empty lookup gives a failed execution with a message rather than an exception.
    res.getOrElse(FailedResponseExecution.message("Failed to lookup album to rescan. Try refreshing the page."))
  }
}
