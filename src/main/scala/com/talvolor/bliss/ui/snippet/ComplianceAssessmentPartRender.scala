/*
 * Every assessment-part renderer must supply these: an icon name, icon and description markup,
 * response links and their CSS selectors.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.util.CssSel

import scala.xml.NodeSeq

trait ComplianceAssessmentPartRender {
  def faIcon : String
  def icon: NodeSeq
  def description(): NodeSeq
  def responses() : NodeSeq
  def responsesCss(): Iterable[CssSel]
}
