/*
 * Renders one assessment part of an album compliancy, handing icon, description and response
 * markup to CompliancyDetail. The description comes from the injected descriptionRenderer, and
 * subclasses wrap that result in links.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceAssessmentPart}
import com.talvolor.bliss.ui.model.Platform._
import net.liftweb.util.CssSel

import scala.collection.JavaConversions._
import scala.xml.NodeSeq

class ComplianceAssessmentPartRenderImpl(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart,
                         descriptionRenderer: (ComplianceAssessmentPart) => NodeSeq, responseCallback : (com.talvolor.bliss.model.Execution) => Unit = {resp => Unit})
  extends ComplianceAssessmentPartRender {

  /**
   * Uses CompliancyDetail.showTypeIfResultIsEmpty as the description renderer and keeps the
   * default no-op response callback.
   */
  def this(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart) = {
    this(compliancy, assessmentPart, CompliancyDetail.showTypeIfResultIsEmpty _ )
  }

  def faIcon = CompliancyDetail.iconForAssessment(assessmentPart)

  def icon: NodeSeq = CompliancyDetail.complianceIcon(CompliancyDetail.smallIcons, assessmentPart)

  def description(): NodeSeq = descriptionRenderer(assessmentPart)

  /**
   * Fetches the part's responses through the imported responseBroker and flattens them. It passes
   * the compliancy through setCompliancyInProgress and forwards a no-op function and
   * responseCallback. responsesCss repeats these same inputs but yields CSS selectors.
   */
  def responses(): NodeSeq = CompliancyDetail.responsesLinks(CompliancyDetail.setCompliancyInProgress(compliancy)
    , assessmentPart.getResponses(responseBroker).flatMap { h => h.getResponses}, () => {}, responseCallback)

  //todo: It's C&P'd from above. But this is vile. Fix Me!
  def responsesCss(): Iterable[CssSel] = CompliancyDetail.responsesLinksCss(CompliancyDetail.setCompliancyInProgress(compliancy)
    , assessmentPart.getResponses(responseBroker).flatMap { h => h.getResponses}, () => {}, responseCallback)
}
