/*
 * Renderer whose every output is empty: a blank icon name, empty markup and no CSS selectors.
 */
package com.talvolor.bliss.ui.snippet

import scala.xml.NodeSeq

class EmptyComplianceAssessmentPartRender() extends ComplianceAssessmentPartRender {
  def faIcon = ""

  def icon: NodeSeq = NodeSeq.Empty

  def description(): NodeSeq = NodeSeq.Empty

  def responses(): NodeSeq = NodeSeq.Empty

  def responsesCss() = List()
}
