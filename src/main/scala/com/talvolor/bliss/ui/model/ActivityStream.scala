/*
 * Gives the UI access to the platform activity stream. Every method looks up the stream again
 * through activityStream and passes the call on to it, so reads, live range listeners and the size
 * all go to the client configured at that moment. If no client is configured, they use
 * NullActivityStream.INSTANCE.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.platform.activity.Activity
import com.talvolor.bliss.platform.activity.model.{ActivityDaos, ComplianceActivity, ComplianceActivityBuilder, ComplianceActivityDao}
import com.talvolor.bliss.platform.activity.model.{NullActivityStream, ActivityStream => PActivityStream }
import com.talvolor.util.RangeListener

object ActivityStream {
  // Resolved on every call so a client connected later is picked up
  def activityStream : PActivityStream = Configuration.clientBox.map(_.getActivityStream).getOrElse(NullActivityStream.INSTANCE)

  def newActivity[T <: ComplianceActivity](builder : ComplianceActivityBuilder[T]) : ComplianceActivityDao[T] = ActivityDaos.createRootComplianceActivity(activityStream, builder)

  def all : java.util.List[Activity] = {
    activityStream.getActivities
  }

  def latest(i : Int) : java.util.List[Activity] = {
    activityStream.getActivities(i)
  }

  /**
   * Returns whatever the live-updates addListener returns for the range from start to end.
   */
  def addRangeListener(listener : RangeListener[Activity], start : Int, end : Int) : java.util.List[Activity] = {
    activityStream.getLiveUpdates.addListener(listener, start, end)
  }

  /**
   * The stream is looked up again here, so removal targets the stream that is current now.
   */
  def removeRangeListener(listener : RangeListener[Activity]) {
    activityStream.getLiveUpdates.removeListener(listener)
  }

  def totalSize : Long = activityStream.size()
}
