package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.conceptual.model.ComplianceState

import scala.xml.{Text, Elem}

class NullComplianceAssessmentPartRender() extends ComplianceAssessmentPartRender {
  def faIcon = ""

  def icon: Elem = <img alt="No assessment found" src={CompliancyDetail.smallIcons.get(ComplianceState.UNKNOWN)}/>

  def description(): Text = Text("Couldn't assess")

  def responses(): Text = Text("")

  def responsesCss() = List()
}
