/*
 * File-organisation variant of the part renderer. It keeps the base description from
 * descriptionRenderer and wraps it with AlbumDetail.fileOrgLink for the compliancy.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}

import scala.xml.NodeSeq

class FileOrgComplianceAssessmentPartRenderImpl(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart,
                            descriptionRenderer: (ComplianceAssessmentPart) => NodeSeq) extends ComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer) {
  import com.talvolor.bliss.ui.snippet.AlbumDetail._

  override def description(): NodeSeq = fileOrgLink(compliancy, super.description())
}
