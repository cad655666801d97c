/*
 * Cover-art variant of the part renderer. The base description from descriptionRenderer is wrapped
 * by AlbumDetail.changeArtLink, which also receives the albumPath function.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceAssessmentPart}

import scala.xml.NodeSeq

class CoverArtComplianceAssessmentPartRenderImpl(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart,
                             descriptionRenderer: (ComplianceAssessmentPart) => NodeSeq, albumPath: (Album) => String) extends ComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer) {
  import com.talvolor.bliss.ui.snippet.AlbumDetail._

  override def description(): NodeSeq = changeArtLink(compliancy, super.description(), albumPath)
}
