/*
 * Stands in for an ExistsTagTypeAssessmentPart during Java serialisation, so the stream holds only
 * the type string and a compliant status with no URL.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.COMPLIANT
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy

class ExistsTagTypeAssessmentPartSerialisationProxy(typeString : String) extends DefaultComplianceAssessmentPartSerialisationProxy(ExistsTagTypeAssessmentPart.title(typeString), COMPLIANT, "Tag type is compliant", com.google.common.base.Optional.absent[java.net.URL]()) {
  /**
   * Called when the proxy is read back, so callers receive a rebuilt ExistsTagTypeAssessmentPart
   * and never the proxy itself.
   */
  private def readResolve: AnyRef = {
    new ExistsTagTypeAssessmentPart(typeString)
  }
}
