/*
 * A compliant tag type result for a tag type that is absent; for type "ID3v2" the description
 * reads "ID3v2 is missing".
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT

case class MissingButCompliantTagTypeAssessmentPart(typeString : String) extends TagTypeAssessmentPartImpl(COMPLIANT, typeString + " is missing") with TagTypeAssessmentPart {
  // Serialised through a proxy
  private def writeReplace: AnyRef = {
    new MissingButCompliantTagTypeAssessmentPartSerialisationProxy(typeString)
  }
}
