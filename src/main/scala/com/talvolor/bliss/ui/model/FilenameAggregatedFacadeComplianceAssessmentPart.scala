/*
 * Shows several compliance parts for one album as a single item for fixing file paths. Its
 * summary, detail and uncompliant detail all return one text built from the album's name. The
 * responses passed to createResponseHolder are combined under one label.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}
import com.talvolor.bliss.music.policy.{AggregatedFacadeComplianceAssessmentPart, ResponseHolder, ResponseHolders}

import scala.collection.JavaConverters._

class FilenameAggregatedFacadeComplianceAssessmentPart(comp : Compliancy[Album], parts : Iterable[ComplianceAssessmentPart]) extends AggregatedFacadeComplianceAssessmentPart[ComplianceAssessmentPart](parts.asJavaCollection) {
  override def getSummary() : String = {
    s"""Fix file paths for ${comp.getElement.getName}"""
  }

  override def getDetail() : String = getSummary()

  /**
   * This text is never empty, so CompliancePartInboxItem.title shows it and does not fall back to
   * getDetail.
   */
  override def getUncompliantDetail() : String = getDetail()

  override def createResponseHolder(responses: java.util.List[ResponseHolder]) : ResponseHolder = {
    ResponseHolders.aggregated("Fix file paths", responses)
  }
}
