/*
 * Serialisation proxy for NotMp3SoCompliantTagTypeAssessmentPart: it builds the same description
 * text for the base proxy, with COMPLIANT state and no URL, and readResolve recreates the part
 * from fileTypes.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy

class NotMp3SoCompliantTagTypeAssessmentPartSerialisationProxy(fileTypes : String) extends DefaultComplianceAssessmentPartSerialisationProxy("Tag type: files are " + fileTypes + " not MP3s", COMPLIANT, "Tag type is compliant", com.google.common.base.Optional.absent[java.net.URL]()) {
  private def readResolve: AnyRef = {
    new NotMp3SoCompliantTagTypeAssessmentPart(fileTypes)
  }
}
