/*
 * Renders an album's assessment part like the base renderer. The only difference is that the
 * description is wrapped in the link built by AlbumDetail.albumLink.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}

import scala.xml.NodeSeq

class AlbumDetailComplianceAssessmentPartRenderImpl(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart, descriptionRenderer: (ComplianceAssessmentPart) => NodeSeq)
  extends ComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer) {
  import com.talvolor.bliss.ui.snippet.AlbumDetail._

  /**
   * The description is still produced by the configured descriptionRenderer through super.
   */
  override def description(): NodeSeq = albumLink(compliancy, super.description())
}
