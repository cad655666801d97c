/*
 * A compliant tag type result for files that are not MP3s; fileTypes is spliced into the
 * description, so "FLAC" gives "Tag type: files are FLAC not MP3s".
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT

case class NotMp3SoCompliantTagTypeAssessmentPart(fileTypes: String) extends TagTypeAssessmentPartImpl(COMPLIANT, "Tag type: files are " + fileTypes + " not MP3s") with TagTypeAssessmentPart {

  // Serialised through a proxy
  private def writeReplace: AnyRef = {
    new NotMp3SoCompliantTagTypeAssessmentPartSerialisationProxy(fileTypes)
  }
}
