/*
 * Serialisation proxy for MissingButCompliantTagTypeAssessmentPart: the base proxy gets the same
 * "<type> is missing" description, COMPLIANT state, a fixed compliant message and no URL, and
 * readResolve rebuilds the part from the type string alone.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy

class MissingButCompliantTagTypeAssessmentPartSerialisationProxy(typeString : String) extends DefaultComplianceAssessmentPartSerialisationProxy(typeString + " is missing", COMPLIANT, "Tag type is compliant", com.google.common.base.Optional.absent[java.net.URL]()) {
  private def readResolve: AnyRef = {
    new MissingButCompliantTagTypeAssessmentPart(typeString)
  }
}
