/*
 * Defines what an inbox entry provides and builds one entry for each compliance part. apply takes
 * the timestamp from the compliance result. It gets the part's responses through
 * Platform.responseBroker and converts them to a Scala Iterable.
 */
package com.talvolor.bliss.ui.model

import java.util.Date

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}
import com.talvolor.bliss.music.policy.ResponseHolder

import scala.collection.JavaConverters._

object InboxItem {
  def apply(comp : Compliancy[Album], part: ComplianceAssessmentPart) : InboxItem = {
    new CompliancePartInboxItem(comp.getCompliance.getTimestamp, comp, part, part.getResponses(Platform.responseBroker).asScala)
  }
}

abstract class InboxItem(val timestamp : Date, val compliancy : Compliancy[Album], val responses : Iterable[ResponseHolder]) {
  def icon : scala.xml.NodeSeq
  def title : String
  def summary : String
  def cssClass : String
}
