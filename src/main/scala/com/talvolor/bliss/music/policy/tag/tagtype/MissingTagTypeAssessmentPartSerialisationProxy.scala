/*
 * Serialisation proxy for MissingTagTypeAssessmentPart: the base proxy gets the "<type> is
 * missing" description, NONCOMPLIANT state, an uncompliant message and no URL, while the type
 * string and responses are held here so readResolve can rebuild the full part, responses included.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState.NONCOMPLIANT
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy
import com.talvolor.bliss.music.policy.Response

class MissingTagTypeAssessmentPartSerialisationProxy(typeString : String, responses: Seq[Response]) extends DefaultComplianceAssessmentPartSerialisationProxy(typeString + " is missing", NONCOMPLIANT, "Tag type is uncompliant", com.google.common.base.Optional.absent[java.net.URL]()) {
  private def readResolve: AnyRef = {
    new MissingTagTypeAssessmentPart(typeString, responses)
  }
}
