/*
 * Picks a part renderer by the assessment part's source name. Cover-art and file-organisation
 * policies get their own link wrappers, and any other source gets the album link. The short
 * overload supplies CompliancyDetail's default description renderer and album path.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceAssessmentPart}
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy

import scala.xml.NodeSeq

object LinkedComplianceAssessmentPartRender {
  def apply(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart) : ComplianceAssessmentPartRender =
    LinkedComplianceAssessmentPartRender(compliancy, assessmentPart, CompliancyDetail.showTypeIfResultIsEmpty _ , CompliancyDetail.albumPath _)

  //todo: pass a match function to create the ComplianceAssessmentPartRender rather than branching in here
  def apply(compliancy: Compliancy[Album], assessmentPart: ComplianceAssessmentPart,
                               descriptionRenderer: (ComplianceAssessmentPart) => NodeSeq, albumPath: (Album) => String) : ComplianceAssessmentPartRender =
    // Scala's == is null-safe, so a null source matches neither guard and reaches the default
    // album renderer.
    assessmentPart.getSource match {
      case source if CoverArtPolicy.NAME == source =>
        new CoverArtComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer, albumPath)
      case source if FileOrgPolicy.NAME == source =>
        new FileOrgComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer)
      case _ =>
        new AlbumDetailComplianceAssessmentPartRenderImpl(compliancy, assessmentPart, descriptionRenderer)
    }
}
